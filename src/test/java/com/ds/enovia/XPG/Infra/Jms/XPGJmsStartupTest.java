package com.ds.enovia.XPG.Infra.Jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ds.enovia.XPG.Adaptor.Jms.XPGJmsConfigLoader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

public class XPGJmsStartupTest {

	@Test
	public void startReadsShippedConfigurationAndServesQueuesOnTcp() throws Exception {
		XPGJmsConfigLoader lLoader = XPGJmsConfigLoader.getInstance();
		assertEquals(new HashSet<String>(Arrays.asList("jms/V6", "jms/XPDM")), new HashSet<String>(lLoader.getQueueList()));
		assertEquals("jms/XPDM", lLoader.getJmsQueueFromSite("XPDM"));
		assertEquals(1, lLoader.getConsumerList().size());
		Map<String, String> lConsumer = lLoader.getConsumerList().get(0);
		assertEquals("jms/V6", lConsumer.get("JmsQueueName"));
		assertEquals("JMSType = 'PRODUCTMirror'", lConsumer.get("Selector"));

		Properties lBody = new Properties();
		lBody.setProperty("DataFileName", "data.xml");
		Properties lCore = new Properties();
		lCore.setProperty("JMSType", "PRODUCTMirror");
		lCore.setProperty("TargetSiteIds", "XPDM");
		XPGJmsInfraManager.getInstance().sendMapMessage("jms/XPDM", lBody, lCore);

		Connection lConnection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
		try {
			lConnection.start();
			Session lSession = lConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MapMessage lReceived = (MapMessage) lSession.createConsumer(lSession.createQueue("XPG.XPDM")).receive(5000);
			assertEquals("PRODUCTMirror", lReceived.getJMSType());
			assertEquals("XPDM", lReceived.getStringProperty("TargetSiteIds"));
			assertEquals("data.xml", lReceived.getString("DataFileName"));
		} finally {
			lConnection.close();
		}
	}
}
