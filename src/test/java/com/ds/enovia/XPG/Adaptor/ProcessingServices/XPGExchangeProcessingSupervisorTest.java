package com.ds.enovia.XPG.Adaptor.ProcessingServices;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ds.enovia.XPG.TransferServiceProcess;
import com.ds.enovia.XPG.Adaptor.Jms.XPGJmsMessageListener;
import com.ds.enovia.XPG.AdaptorInfra.Util.XPGAdaptorInfraConfigLoader;
import com.ds.enovia.XPG.Infra.Jms.XPGJmsInfraManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQMapMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Exchanges through background jobs: XPG_NO_JOB is unset in this surefire execution.
 */
public class XPGExchangeProcessingSupervisorTest {

	private static File sFileServer;
	private static Process sTransferService;

	@BeforeClass
	public static void start() throws Exception {
		sFileServer = Files.createTempDirectory("fileserver").toFile();
		sTransferService = TransferServiceProcess.start(sFileServer);
		XPGJmsInfraManager.getInstance();
	}

	@AfterClass
	public static void stop() throws Exception {
		XPGJmsInfraManager.getInstance().close();
		sTransferService.destroy();
	}

	@Test
	public void exportAndImportRunAsJobs() throws Exception {
		ActiveMQMapMessage lRequest = new ActiveMQMapMessage();
		lRequest.setJMSMessageID("ID:export-1");
		lRequest.setJMSType("PRODUCTMirror");
		lRequest.setStringProperty("SourceObjectsIdentifiers", "objE");
		lRequest.setStringProperty("TargetSiteIds", "XPDM");
		new XPGJmsMessageListener().onMessage(lRequest);

		Connection lConnection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
		try {
			lConnection.start();
			Session lSession = lConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MapMessage lForwarded = (MapMessage) lSession.createConsumer(lSession.createQueue("XPG.XPDM")).receive(10000);
			File lDataFile = new File(new File(sFileServer, lForwarded.getString("FileServerPlaceHolderId")), "data.xml");
			assertTrue(new String(Files.readAllBytes(lDataFile.toPath())).contains("objE"));

			new XPGJmsMessageListener().onMessage(lForwarded);
		} finally {
			lConnection.close();
		}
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

	private static void assertRefused(MapMessage iMessage, String iReason) {
		try {
			new XPGJmsMessageListener().onMessage(iMessage);
			fail("message acknowledged");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(iReason));
		}
	}
}
