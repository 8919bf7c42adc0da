package com.ds.te.adapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Small working replacement of the transfer service: an RMI emxplgTE that keeps the exchanged data
 * files in a folder, its file server. An export writes <folder>/<EventShadowDir>/<DataFileName>
 * listing the objects and their target sites; an import reads that file back.
 * Start: java com.ds.te.adapter.emxplgTEServer <port> <service name> <folder>
 */
public class emxplgTEServer extends UnicastRemoteObject implements emxplgTE {

	private final File mFileServer;

	public emxplgTEServer(File iFileServer) throws RemoteException {
		mFileServer = iFileServer;
	}

	public static void main(String[] args) throws Exception {
		int lPort = Integer.parseInt(args[0]);
		Registry lRegistry = LocateRegistry.createRegistry(lPort);
		lRegistry.rebind(args[1], new emxplgTEServer(new File(args[2])));
		System.out.println("Transfer service [" + args[1] + "] on port " + lPort + ", file server " + new File(args[2]).getAbsolutePath());
		Thread.currentThread().join();
	}

	public List callTE(Map iArgs) throws RemoteException {
		try {
			if ("true".equals(iArgs.get("test"))) {
				return reply("Transfer service ready", "0");
			}
			File lDataFile = new File(new File(mFileServer, (String) iArgs.get("EventShadowDir")), (String) iArgs.get("DataFileName"));
			Properties lData = new Properties();
			if ("LOCAL_PROCESSING".equals(iArgs.get("EventState"))) {
				lData.setProperty("SourceObjectsIdentifiers", (String) iArgs.get("SourceObjectsIdentifiers"));
				lData.setProperty("TargetSiteIds", (String) iArgs.get("TargetSiteIds"));
				lDataFile.getParentFile().mkdirs();
				try (OutputStream lOut = new FileOutputStream(lDataFile)) {
					lData.storeToXML(lOut, (String) iArgs.get("EventName"));
				}
				return reply("Exported [" + lData.getProperty("SourceObjectsIdentifiers") + "] for ["
						+ lData.getProperty("TargetSiteIds") + "] to " + lDataFile, "0");
			}
			if ("REMOTE_PROCESSING".equals(iArgs.get("EventState"))) {
				if (!lDataFile.isFile()) {
					return reply("Data file " + lDataFile + " not found", "1");
				}
				try (InputStream lIn = new FileInputStream(lDataFile)) {
					lData.loadFromXML(lIn);
				}
				return reply("Imported [" + lData.getProperty("SourceObjectsIdentifiers") + "] from ["
						+ iArgs.get("SourceSiteId") + "] out of " + lDataFile, "0");
			}
			return reply("Unknown EventState [" + iArgs.get("EventState") + "]", "1");
		} catch (Exception e) {
			return reply(String.valueOf(e), "1");
		}
	}

	private static List reply(String iMessage, String iStatus) {
		return new ArrayList<String>(Arrays.asList(iMessage, iStatus));
	}
}
