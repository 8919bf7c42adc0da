/*
 * Exercises XPGJmsMessageListener with XPG_NO_JOB=true, on the broker and file server that
 * XPGExchangeTestCase starts. The first test puts a PRODUCTMirror request on XPG.V6 over TCP. It
 * expects the export to reach XPG.XPDM with the object ids moved from the message into the data
 * file. It then hands that message back to a listener, as the XPDM side would. The second test
 * builds an import message by hand and expects each missing piece to make onMessage throw with its
 * own reason.
 */
package com.ds.enovia.XPG.Adaptor.Jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ds.enovia.XPG.XPGExchangeTestCase;

import java.io.File;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQMapMessage;
import org.junit.Test;

/**
 * Exchanges through the listener with XPG_NO_JOB=true, as the surefire execution sets it.
 */
public class XPGJmsMessageListenerNoJobTest extends XPGExchangeTestCase {

	@Test
	public void exportIsForwardedToTargetSiteThenImported() throws Exception {
		// The request goes through the broker's TCP port as an outside client's would, not through
		// a direct listener call.
		Connection lConnection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
		try {
			Session lSession = lConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MapMessage lRequest = lSession.createMapMessage();
			lRequest.setJMSType("PRODUCTMirror");
			lRequest.setStringProperty("SourceObjectsIdentifiers", "objA,objB");
			lRequest.setStringProperty("TargetSiteIds", "XPDM");
			lSession.createProducer(lSession.createQueue("XPG.V6")).send(lRequest);
		} finally {
			lConnection.close();
		}

		MapMessage lForwarded = receiveFromXpdmQueue();
		assertEquals("PRODUCTMirror", lForwarded.getJMSType());
		assertEquals("XPDM", lForwarded.getStringProperty("TargetSiteIds"));
		assertNull(lForwarded.getStringProperty("SourceObjectsIdentifiers"));
		assertEquals("V6", lForwarded.getString("SourceSiteId"));
		assertTrue(readDataFile(lForwarded).contains("objA,objB"));

		// the target site's adaptor imports what it receives
		new XPGJmsMessageListener().onMessage(lForwarded);
	}

	@Test
	public void importIsRefusedWithoutDataFileNameOrDataFile() throws Exception {
		ActiveMQMapMessage lMessage = new ActiveMQMapMessage();
		lMessage.setJMSType("PRODUCTMirror");
		lMessage.setString("SourceSiteId", "V6");
		lMessage.setString("FileServerPlaceHolderId", "missing");
		assertRefused(lMessage, "Expected body message property [DataFileName] not found");

		lMessage.setString("DataFileName", "data.xml");
		// Once DataFileName is present, the refusal moves to the file itself. The expected path is
		// the file server folder, then the placeholder id, then the file name, matching how
		// readDataFile locates data files.
		assertRefused(lMessage, "Data file " + new File(new File(sFileServer, "missing"), "data.xml") + " not found");
	}
}
