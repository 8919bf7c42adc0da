package com.matrixone.apps.domain.util;

import matrix.db.Context;

/**
 * Plain stand-in for the PLM server's schema lookup: a symbolic name such as
 * attribute_CompletionStatus stands for the name after its first underscore.
 */
public class PropertyUtil {

	public static String getSchemaProperty(Context iContext, String iSymbolicName) {
		return iSymbolicName.substring(iSymbolicName.indexOf('_') + 1);
	}
}
