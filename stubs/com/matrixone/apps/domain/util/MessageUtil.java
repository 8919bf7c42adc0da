package com.matrixone.apps.domain.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.BusinessObject;
import matrix.db.Context;

/**
 * Plain stand-in for the PLM server's message substitution: each ${Attribute} takes the value of
 * that attribute on the object.
 */
public class MessageUtil {

	private static final Pattern PLACE_HOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

	public static String substituteValues(Context iContext, String iText, String iObjectId, String iLocale) {
		BusinessObject lObject = new BusinessObject(iObjectId);
		Matcher lMatcher = PLACE_HOLDER.matcher(iText);
		StringBuffer lResult = new StringBuffer();
		while (lMatcher.find()) {
			lMatcher.appendReplacement(lResult, Matcher.quoteReplacement(String.valueOf(lObject.getAttributeValue(iContext, lMatcher.group(1)))));
		}
		lMatcher.appendTail(lResult);
		return lResult.toString();
	}
}
