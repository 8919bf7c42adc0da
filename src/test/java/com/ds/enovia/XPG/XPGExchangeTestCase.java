package com.ds.enovia.XPG;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ds.enovia.XPG.Adaptor.Jms.XPGJmsMessageListener;
import com.ds.enovia.XPG.Infra.Jms.XPGJmsInfraManager;
import com.ds.te.adapter.emxplgTEServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the transfer service stand-in, on port 1099 with a folder of its own, and the JMS
 * environment around the exchanges of a test class.
 */
public abstract class XPGExchangeTestCase {

	protected static File sFileServer;
	private static Process sTransferService;

	@BeforeClass
	public static void start() throws Exception {
		sFileServer = Files.createTempDirectory("fileserver").toFile();
		sTransferService = startTransferService(sFileServer);
		XPGJmsInfraManager.getInstance();
	}

	@AfterClass
	public static void stop() throws Exception {
		XPGJmsInfraManager.getInstance().close();
		sTransferService.destroy();
	}

	public static Process startTransferService(File iFileServer) throws Exception {
		String lClasses = new File(emxplgTEServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process lProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", lClasses,
				emxplgTEServer.class.getName(), "1099", "XPGTransferService", iFileServer.getPath())
				.redirectErrorStream(true).start();
		// the service prints one line once it is bound
		new BufferedReader(new InputStreamReader(lProcess.getInputStream())).readLine();
		return lProcess;
	}

	/**
	 * @return a class loader of the adaptor's classes and settings, copied into a folder whose path
	 *         holds a space, and of the libraries
	 */
	public static ClassLoader deployInFolderWithSpace() throws Exception {
		Path lClasses = Paths.get(XPGJmsInfraManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path lDeployment = Files.createTempDirectory("xpg deployment");
		try (Stream<Path> lFiles = Files.walk(lClasses)) {
			for (Path lFile : (Iterable<Path>) lFiles::iterator) {
				Files.copy(lFile, lDeployment.resolve(lClasses.relativize(lFile).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		List<URL> lUrls = new ArrayList<URL>();
		lUrls.add(lDeployment.toUri().toURL());
		for (String lEntry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (lEntry.endsWith(".jar")) {
				lUrls.add(new File(lEntry).toURI().toURL());
			}
		}
		return new URLClassLoader(lUrls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
	}

	/**
	 * @return the content of the data file that a forwarded message names
	 */
	protected static String readDataFile(MapMessage iForwarded) throws Exception {
		File lDataFile = new File(new File(sFileServer, iForwarded.getString("FileServerPlaceHolderId")), iForwarded.getString("DataFileName"));
		return new String(Files.readAllBytes(lDataFile.toPath()));
	}

	/**
	 * @return the next message of site XPDM's queue, read by a JMS client over TCP
	 */
	public static MapMessage receiveFromXpdmQueue() throws Exception {
		Connection lConnection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
		try {
			lConnection.start();
			Session lSession = lConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			return (MapMessage) lSession.createConsumer(lSession.createQueue("XPG.XPDM")).receive(10000);
		} finally {
			lConnection.close();
		}
	}

	protected static void assertRefused(MapMessage iMessage, String iReason) {
		try {
			new XPGJmsMessageListener().onMessage(iMessage);
			fail("message acknowledged");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(iReason));
		}
	}
}
