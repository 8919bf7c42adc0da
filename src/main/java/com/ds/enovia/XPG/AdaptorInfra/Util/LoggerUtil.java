package com.ds.enovia.XPG.AdaptorInfra.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the adaptor infrastructure logger of a class.
 */
public final class LoggerUtil {

	private LoggerUtil() {
		// static class
	}

	/**
	 * @param iClass class that logs
	 * @return the logger named after this class
	 */
	public static Logger getAdaptorInfraServerLogger(Class iClass) {
		return LoggerFactory.getLogger(iClass);
	}
}
