/*
 * Sends a PRODUCTMirror request in the ODT test mode, where one test queue carries every name. It
 * then waits for the exchange arguments dumped under ADL_ODT_TMP to show both the export, with its
 * object id, and the import that follows it.
 */
package com.ds.enovia.XPG.Infra.Jms;

import static org.junit.Assert.assertTrue;

import com.ds.enovia.XPG.Adaptor.Jms.XPGJmsMessageDispatcher;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * ODT test mode: ADL_ODT_TMP is set and the settings of src/test/odt name the test provider's
 * queues, as the surefire execution sets them.
 */
public class XPGJmsInfraManagerOdtTest {

	@Test
	public void requestIsExportedForwardedOnTheOneQueueAndImported() throws Exception {
		File lDump = new File(System.getenv("ADL_ODT_TMP"), "dumpProductHandlerExchangeArguments.txt");
		lDump.getParentFile().mkdirs();
		// Deleting the dump first keeps arguments left by an earlier run from satisfying the
		// checks.
		lDump.delete();
		XPGJmsInfraManager.getInstance();

		Properties lCore = new Properties();
		lCore.setProperty("SourceObjectsIdentifiers", "objO");
		lCore.setProperty("TargetSiteIds", "XPDM");
		assertTrue(XPGJmsMessageDispatcher.getInstance().sendMapMessage("XPDM", "PRODUCTMirror", lCore, null));

		String lArguments = "";
		// Polls every 100 ms for at most 100 tries, about ten seconds, stopping early once the
		// import step appears in the dump.
		for (int i = 0; i < 100 && !lArguments.contains("EventState=REMOTE_PROCESSING"); i++) {
			Thread.sleep(100);
			lArguments = lDump.exists() ? new String(Files.readAllBytes(lDump.toPath())) : "";
		}
		assertTrue(lArguments, lArguments.contains("EventState=LOCAL_PROCESSING"));
		assertTrue(lArguments, lArguments.contains("SourceObjectsIdentifiers=objO"));
		assertTrue(lArguments, lArguments.contains("EventState=REMOTE_PROCESSING"));
		XPGJmsInfraManager.getInstance().close();
	}
}
