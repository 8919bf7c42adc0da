/*
 * Drives XPGJmsMessageDispatcher.sendMapMessage toward site XPDM, then checks what arrives on the
 * XPDM queue using the base class's file server and queue reader. A request with no body is
 * expected to pass through the V6 queue's listener. That listener exports it, so the forwarded
 * message loses SourceObjectsIdentifiers and only its data file names the objects. A request
 * marked as locally processed must carry DataFileName in its body before it is sent on to the
 * target site. Any exchange type other than PRODUCTMirror is expected to be refused.
 */
package com.ds.enovia.XPG.Adaptor.Jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ds.enovia.XPG.XPGExchangeTestCase;

import java.util.Properties;

import javax.jms.MapMessage;

import org.junit.Test;

/**
 * Dispatch from an in-process caller, with XPG_NO_JOB=true as the surefire execution sets it.
 */
public class XPGJmsMessageDispatcherNoJobTest extends XPGExchangeTestCase {

	@Test
	public void requestNotLocallyProcessedIsExportedThroughV6Queue() throws Exception {
		Properties lCore = new Properties();
		lCore.setProperty("SourceObjectsIdentifiers", "objC");
		lCore.setProperty("TargetSiteIds", "XPDM");
		assertTrue(XPGJmsMessageDispatcher.getInstance().sendMapMessage("XPDM", "PRODUCTMirror", lCore, null));

		// the listener on the V6 queue exports it, then forwards it to XPDM
		MapMessage lForwarded = receiveFromXpdmQueue();
		assertNull(lForwarded.getStringProperty("SourceObjectsIdentifiers"));
		assertTrue(readDataFile(lForwarded).contains("objC"));
	}

	@Test
	public void locallyProcessedRequestNeedsItsBodyAndGoesToTargetSite() throws Exception {
		Properties lBody = new Properties();
		lBody.setProperty("SourceSiteId", "V6");
		lBody.setProperty("FileServerPlaceHolderId", "holder");
		Properties lCore = new Properties();
		lCore.setProperty("hasBeenLocallyProcessed", "true");
		// With DataFileName missing from the body, false is expected here, so the next message
		// read from XPDM should be the one sent by the second call.
		assertFalse(XPGJmsMessageDispatcher.getInstance().sendMapMessage("XPDM", "PRODUCTMirror", lCore, lBody));

		lBody.setProperty("DataFileName", "data.xml");
		lCore.setProperty("hasBeenLocallyProcessed", "true");
		assertTrue(XPGJmsMessageDispatcher.getInstance().sendMapMessage("XPDM", "PRODUCTMirror", lCore, lBody));
		MapMessage lSent = receiveFromXpdmQueue();
		assertEquals("PRODUCTMirror", lSent.getJMSType());
		assertEquals("holder", lSent.getString("FileServerPlaceHolderId"));
	}

	@Test
	public void otherExchangeTypeIsRefused() {
		assertFalse(XPGJmsMessageDispatcher.getInstance().sendMapMessage("XPDM", "CATALOGMirror", new Properties(), null));
	}
}
