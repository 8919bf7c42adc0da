package com.ds.enovia.XPG;

import com.ds.te.adapter.emxplgTEServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts the transfer service stand-in in a process of its own, on port 1099.
 */
public final class TransferServiceProcess {

	private TransferServiceProcess() {
	}

	public static Process start(File iFileServer) throws Exception {
		String lClasses = new File(emxplgTEServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process lProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", lClasses,
				emxplgTEServer.class.getName(), "1099", "XPGTransferService", iFileServer.getPath())
				.redirectErrorStream(true).start();
		// the service prints one line once it is bound
		new BufferedReader(new InputStreamReader(lProcess.getInputStream())).readLine();
		return lProcess;
	}
}
