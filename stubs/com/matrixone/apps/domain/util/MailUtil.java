package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain stand-in for the PLM server's mail service: the mail is written to the log.
 */
public class MailUtil {

	private static Logger logger = LoggerFactory.getLogger(MailUtil.class);

	public static void sendMessage(Context iContext, StringList iTo, StringList iCc, StringList iBcc,
			String iSubject, String iBody, StringList iObjectIds) {
		logger.info("Mail to {} cc {} bcc {} about {}: subject [ {} ] body [ {} ]", iTo, iCc, iBcc, iObjectIds, iSubject, iBody);
	}
}
