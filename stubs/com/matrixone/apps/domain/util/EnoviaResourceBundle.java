package com.matrixone.apps.domain.util;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

/**
 * Plain stand-in for the PLM server's string resources: it holds the job notification texts,
 * and answers any other key with the key itself.
 */
public class EnoviaResourceBundle {

	private static final Map<String, String> sTexts = new HashMap<String, String>();
	static {
		sTexts.put("emxFramework.JobNotification.Subject", "Background job ${CompletionStatus}: ${Title}");
		sTexts.put("emxFramework.JobNotification.Body", "The background job ended ${CompletionStatus}: ${ErrorMessage}");
	}

	public static String getProperty(Context iContext, String iSuite, String iKey, String iLocale) {
		String lText = sTexts.get(iKey);
		return lText == null ? iKey : lText;
	}
}
