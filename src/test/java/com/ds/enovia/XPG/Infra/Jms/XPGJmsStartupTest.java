/*
 * Checks how XPGJmsInfraManager starts. It must fail while the adaptor configuration file is
 * absent and succeed once the file is back. It must read the queues and the single consumer from
 * the shipped JMS settings. It must deliver a message to the XPDM queue that a TCP client can
 * read. It must also start through a class loader whose deployment folder path holds a space.
 */
package com.ds.enovia.XPG.Infra.Jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ds.enovia.XPG.XPGExchangeTestCase;
import com.ds.enovia.XPG.Adaptor.Jms.XPGJmsConfigLoader;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import javax.jms.MapMessage;

import org.junit.Test;

public class XPGJmsStartupTest {

	@Test
	public void startReadsShippedConfigurationAndServesQueuesOnTcp() throws Exception {
		// a start while the adaptor configuration is missing fails, and the next start reads it
		File lConfiguration = new File(getClass().getResource("/XPG/XPGAdaptorInfraConfig.properties").toURI());
		File lMoved = new File(lConfiguration.getPath() + ".moved");
		// Renaming rather than deleting lets the finally block put the file back. That rename is
		// asserted too, since later tests need the configuration.
		assertTrue(lConfiguration.renameTo(lMoved));
		try {
			XPGJmsInfraManager.getInstance();
			fail("started without the adaptor configuration");
		} catch (Exception e) {
			// The loader's "not present in the PATH" exception is expected as the cause of what
			// getInstance throws, not as the exception itself.
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("not present in the PATH"));
		} finally {
			assertTrue(lMoved.renameTo(lConfiguration));
		}

		XPGJmsConfigLoader lLoader = XPGJmsConfigLoader.getInstance();
		// Compared as sets, so the order in which getQueueList returns the queues does not matter.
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

		try {
			MapMessage lReceived = XPGExchangeTestCase.receiveFromXpdmQueue();
			assertEquals("PRODUCTMirror", lReceived.getJMSType());
			assertEquals("XPDM", lReceived.getStringProperty("TargetSiteIds"));
			assertEquals("data.xml", lReceived.getString("DataFileName"));
		} finally {
			// Closing in finally shuts the manager even when an assertion above fails, before
			// another test starts it again.
			XPGJmsInfraManager.getInstance().close();
		}
	}

	@Test
	public void startsFromAFolderWhosePathHoldsASpace() throws Exception {
		ClassLoader lDeployment = XPGExchangeTestCase.deployInFolderWithSpace();
		// as in a servlet container, JNDI loads the provider through the web application's loader
		ClassLoader lTestLoader = Thread.currentThread().getContextClassLoader();
		// The context loader is swapped only for this call and restored in finally, so later tests
		// load classes through the test loader again.
		Thread.currentThread().setContextClassLoader(lDeployment);
		try {
			Object lManager = Class.forName(XPGJmsInfraManager.class.getName(), true, lDeployment).getMethod("getInstance").invoke(null);
			lManager.getClass().getMethod("close").invoke(lManager);
		} finally {
			Thread.currentThread().setContextClassLoader(lTestLoader);
		}
	}
}
