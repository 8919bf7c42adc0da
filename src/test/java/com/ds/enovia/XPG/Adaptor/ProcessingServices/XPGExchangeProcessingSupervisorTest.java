/*
 * Runs exchanges through XPGJmsMessageListener with XPG_NO_JOB unset, so processing takes the
 * background-job path, where XPGExchangeJob_mxJPO records a message and a completion status on the
 * job object. A successful export is expected to forward a message whose data file names the
 * object, and that message is then imported. A failing import, or a configured password that is
 * not encoded, is expected to make onMessage throw, leaving the message unacknowledged.
 */
package com.ds.enovia.XPG.Adaptor.ProcessingServices;

import static org.junit.Assert.assertTrue;

import com.ds.enovia.XPG.XPGExchangeTestCase;
import com.ds.enovia.XPG.Adaptor.Jms.XPGJmsMessageListener;
import com.ds.enovia.XPG.AdaptorInfra.Util.XPGAdaptorInfraConfigLoader;

import java.util.Properties;

import javax.jms.MapMessage;

import org.apache.activemq.command.ActiveMQMapMessage;
import org.junit.Test;

/**
 * Exchanges through background jobs: XPG_NO_JOB is unset in this surefire execution.
 */
public class XPGExchangeProcessingSupervisorTest extends XPGExchangeTestCase {

	@Test
	public void exportAndImportRunAsJobs() throws Exception {
		ActiveMQMapMessage lRequest = new ActiveMQMapMessage();
		// Handed straight to the listener, this message gets no id from a broker, so one is set by
		// hand.
		lRequest.setJMSMessageID("ID:export-1");
		lRequest.setJMSType("PRODUCTMirror");
		lRequest.setStringProperty("SourceObjectsIdentifiers", "objE");
		lRequest.setStringProperty("TargetSiteIds", "XPDM");
		new XPGJmsMessageListener().onMessage(lRequest);

		MapMessage lForwarded = receiveFromXpdmQueue();
		assertTrue(readDataFile(lForwarded).contains("objE"));
		new XPGJmsMessageListener().onMessage(lForwarded);
	}

	@Test
	public void failedJobLeavesMessageUnacknowledged() throws Exception {
		ActiveMQMapMessage lRequest = new ActiveMQMapMessage();
		lRequest.setJMSType("PRODUCTMirror");
		lRequest.setString("SourceSiteId", "V6");
		lRequest.setString("FileServerPlaceHolderId", "missing");
		lRequest.setString("DataFileName", "data.xml");
		assertRefused(lRequest, "Result message is: [Processing ERROR: Data file");
	}

	@Test
	public void passwordThatIsNotEncodedIsRefused() throws Exception {
		// getProperties returns the singleton's own Properties object, so this change is seen by
		// every later caller in the JVM. The finally block must therefore restore the original
		// password.
		Properties lConfiguration = XPGAdaptorInfraConfigLoader.getInstance().getProperties();
		String lPassword = lConfiguration.getProperty("LoginUserPassword");
		lConfiguration.setProperty("LoginUserPassword", "not encoded!");
		try {
			ActiveMQMapMessage lRequest = new ActiveMQMapMessage();
			lRequest.setJMSType("PRODUCTMirror");
			lRequest.setStringProperty("SourceObjectsIdentifiers", "objF");
			assertRefused(lRequest, "Enovia password does'nt seem to be encoded. Please encode the password");
		} finally {
			lConfiguration.setProperty("LoginUserPassword", lPassword);
		}
	}
}
