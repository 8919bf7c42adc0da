package com.ds.enovia.XPG.AdaptorInfra.Util;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Process-wide holder of the adaptor configuration read from /XPG/XPGAdaptorInfraConfig.properties.
 */
public final class XPGAdaptorInfraConfigLoader {

	private static Logger logger = LoggerUtil.getAdaptorInfraServerLogger(XPGAdaptorInfraConfigLoader.class);

	private static final String CONFIGURATION_FILE = "/XPG/XPGAdaptorInfraConfig.properties"; //$NON-NLS-1$

	// Singleton
	private static XPGAdaptorInfraConfigLoader sXPGAdaptorInfraConfigLoader = null;

	// Adaptor configuration properties
	private Properties mProperties = new Properties();

	private XPGAdaptorInfraConfigLoader() {
		// private constructor for singleton
	}

	/**
	 * Load the adaptor configuration file from the class path
	 * @throws Exception if the file is not present or cannot be read
	 */
	private void init()
	throws Exception
	{
		URL url = XPGAdaptorInfraConfigLoader.class.getResource(CONFIGURATION_FILE);
		if (url == null)
			throw new Exception(CONFIGURATION_FILE + " file is not present in the PATH"); //$NON-NLS-1$
		logger.info("Loading adaptor configuration [ {} ]", url); //$NON-NLS-1$
		FileInputStream propInput = new FileInputStream(new File(url.toURI()));
		try {
			mProperties.load(propInput);
		} finally {
			propInput.close();
		}
	}

	/**
	 * Return instance of singleton
	 * @return instance of singleton
	 * @throws Exception if the configuration cannot be loaded
	 */
	public static synchronized XPGAdaptorInfraConfigLoader getInstance()
	throws Exception
	{
		if (sXPGAdaptorInfraConfigLoader == null) {
			XPGAdaptorInfraConfigLoader aLoader = new XPGAdaptorInfraConfigLoader();
			aLoader.init();
			sXPGAdaptorInfraConfigLoader = aLoader;
		}
		return sXPGAdaptorInfraConfigLoader;
	}

	/**
	 * @return the adaptor configuration properties
	 */
	public Properties getProperties() {
		return mProperties;
	}

	/**
	 * @param iKey property name
	 * @return the property value, or null when the key is not configured
	 */
	public String getProperty(String iKey) {
		return mProperties.getProperty(iKey);
	}
}
