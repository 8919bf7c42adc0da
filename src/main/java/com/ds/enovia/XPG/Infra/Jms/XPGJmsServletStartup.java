package com.ds.enovia.XPG.Infra.Jms;

import com.ds.enovia.XPG.AdaptorInfra.Util.LoggerUtil;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;

public class XPGJmsServletStartup implements ServletContextListener {
	private static Logger logger = LoggerUtil.getAdaptorInfraServerLogger(XPGJmsServletStartup.class);
	
	public void contextInitialized(ServletContextEvent sce) {
        initialize(sce.getServletContext());
    }
    
    public void contextDestroyed(ServletContextEvent sce) {
        close();
    }

	/**
	 * Initialize JMS environment
	 * @param iServletContext
	 */
	private void initialize(ServletContext iServletContext)
	{
		try {
			logger.info("JMS environnement initialization started ..."); //$NON-NLS-1$
			XPGJmsInfraManager.getInstance();
			logger.info("JMS environnement initialization done."); //$NON-NLS-1$
		} catch (Exception e) {
			// Failures are logged and swallowed, so the web application still starts without JMS.
			logger.error("Exception occured during JMS initialization. {}", e); //$NON-NLS-1$
			StackTraceElement[] frames = e.getStackTrace();
			for (StackTraceElement aFrame : frames) {
				logger.error(aFrame.toString());
			}

			// A failed init has closed what it opened and stored no instance, so this closes
			// nothing.
			close();
		}
	}
	
	/**
	 * Close JMS environment
	 */
	private void close()
	{
		try {
			logger.info("Closing JMS environnement ..."); //$NON-NLS-1$
			// Only an instance that init has built is closed; none is built here.
			XPGJmsInfraManager aJmsInfraManager = XPGJmsInfraManager.sJmsInfraManager;
			if (aJmsInfraManager != null)
				aJmsInfraManager.close();
		} catch (Exception e) {
			logger.error("Exception occured during closing JMS environment {}", e); //$NON-NLS-1$
		}
		
		logger.debug("JMS environment closed."); //$NON-NLS-1$
	}


}
