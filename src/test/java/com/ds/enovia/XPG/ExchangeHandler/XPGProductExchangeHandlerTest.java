package com.ds.enovia.XPG.ExchangeHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ds.enovia.XPG.XPGExchangeTestCase;
import com.ds.enovia.XPG.Adaptor.ProcessingServices.XPGExchangeProcessingResult;
import com.ds.enovia.XPG.Adaptor.ProcessingServices.XPGExchangeProcessingSelector;

import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * The test settings name two services, on ports 1098 and 1099; only the one on 1099 is started.
 */
public class XPGProductExchangeHandlerTest {

	@Test
	public void exchangeGoesToTheServiceThatAnswersAndFailsWhenAllAreDown() throws Exception {
		Properties lExport = new Properties();
		lExport.setProperty("ExchangeType", "PRODUCTMirror");
		lExport.setProperty("FileServerPlaceHolderId", "holder");
		lExport.setProperty("DataFileName", "data.xml");
		lExport.setProperty("AttachmentsFileName", "attachments.xml");
		lExport.setProperty("TargetSiteIds", "XPDM");
		lExport.setProperty("SourceObjectsIdentifiers", "objD");

		// The class does not extend XPGExchangeTestCase, so this is the only service started, and
		// it gets a fresh temporary folder.
		Process lTransferService = XPGExchangeTestCase.startTransferService(Files.createTempDirectory("fileserver").toFile());
		try {
			XPGExchangeProcessingResult lResult = new XPGExchangeProcessingSelector().exchangeExport(lExport);
			assertTrue(lResult.getMessage(), lResult.isOk());
			assertTrue(lResult.getMessage(), lResult.getMessage().contains("Exported [objD] for [XPDM]"));

			// the same export from a deployment whose path holds a space
			Class<?> lSelector = Class.forName(XPGExchangeProcessingSelector.class.getName(), true, XPGExchangeTestCase.deployInFolderWithSpace());
			// Classes from the deployment's loader differ from the test's own, so the export is
			// invoked by reflection and its result checked only through toString.
			Object lDeployedResult = lSelector.getMethod("exchangeExport", Properties.class).invoke(lSelector.getConstructor().newInstance(), lExport);
			assertEquals("Result[OK]", lDeployedResult.toString());
		} finally {
			lTransferService.destroy();
			lTransferService.waitFor();
		}

		// The service was destroyed and waited for above, so this call is expected to find nothing
		// answering on any configured port.
		XPGExchangeProcessingResult lResult = new XPGExchangeProcessingSelector().exchangeExport(lExport);
		assertFalse(lResult.isOk());
		assertTrue(lResult.getMessage(), lResult.getMessage().startsWith("Processing ERROR: Connection refused to host: localhost"));
	}
}
