package com.ds.enovia.XPG.Infra.Jms;

import com.ds.enovia.XPG.AdaptorInfra.Util.LoggerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.slf4j.Logger;

/**
 * Process-wide JMS holder: one connection, one session per consumer, and one session shared by all
 * producers.
 */
public final class XPGJmsInfraManager
{
	private static Logger logger = LoggerUtil.getAdaptorInfraServerLogger(XPGJmsInfraManager.class);
	/*                 ********* Properties definition *******                  */
	// Mandatory properties
	private static final String CONNECTION_FACTORY_PROP = "vplm.connectionfactory"; //$NON-NLS-1$
	/**
	 * These three keys are removed from the properties before the remainder is passed to
	 * InitialContext.
	 */
	private static final String JMS_USER_PROP = "vplm.jmsuser"; //$NON-NLS-1$
	private static final String JMS_PWD_PROP = "vplm.jmspwd"; //$NON-NLS-1$

	// Values near to JMS definition
	private static final String JMS_TYPE = "JMSType"; //$NON-NLS-1$

	private static final String SESSION_PRODUCER = "Session_Producer"; //$NON-NLS-1$
	/**
	 * Producer map key suffix: queue "jms/V6" is stored as "jms/V6_Producer".
	 */
	private static final String PATTERN_MAP_PRODUCER = "_Producer"; //$NON-NLS-1$

	/**
	 * Must be a public static no-argument method, since it is invoked with a null receiver.
	 */
	private static final String METHOD_GET_INSTANCE = "getInstance"; //$NON-NLS-1$

	// Declaration of consumer
	private static final String KEY_CONSUMER_NAME = "JmsConsumerName"; //$NON-NLS-1$
	private static final String KEY_CONSUMER_QUEUENAME = "JmsQueueName"; //$NON-NLS-1$
	private static final String KEY_CONSUMER_SELECTOR = "Selector"; //$NON-NLS-1$
	private static final String KEY_CONSUMER_LISTENERCLASS = "ListenerClass"; //$NON-NLS-1$
	

	// Singleton
	static XPGJmsInfraManager sJmsInfraManager = null;

	// Initial contect
	InitialContext mContext = null;

	// Connection factory
	ConnectionFactory mConnectionFactory = null;

	// Server Connection
	Connection mConnection = null;

	// Connection metadata
	ConnectionMetaData mConnectionMetaData = null;

	// Map for Queue definition: value is registered Queue
	// key is name of the queue
	Map mQueueMap = null;
	// key is name of the session
	Map mSessionMap = null;
	// Key is name of the producer
	Map mProducerMap = null;



	/**
	 * Set only by the presence of ADL_ODT_TMP; its value is ignored.
	 */
	private static boolean inOdt = false;
	// true if we are in test mode, as in an ODT
	static {
		try {
			if (System.getenv("ADL_ODT_TMP") != null)  {
				inOdt = true;
			}
		} catch (Exception any) {
			// ignore it
		}
	}

	// Classes with JMS precisions
	// Queues and beans defintions
	List<String> mJmsConfigDeclarationClassList = null;

	/**
	 * Constructor
	 * TODO Must be extended to all projects using JMS <br/>
	 */
	private XPGJmsInfraManager() {
		logger.debug("Enter JmsInfraManager constructor() ..."); //$NON-NLS-1$

        mQueueMap = new HashMap();
        mSessionMap = new HashMap();
        mProducerMap = new HashMap();

        // List of class implementing IXPGJmsConfigurationDeclaration interface
        // Do not forget to add here any new JMS projects!!
        mJmsConfigDeclarationClassList = new ArrayList<String>();
        // Every class listed here must be on the classpath and expose getInstance, or init throws.
        mJmsConfigDeclarationClassList.add("com.ds.enovia.XPG.Adaptor.Jms.XPGJmsConfigLoader"); //$NON-NLS-1$


        logger.debug("Exit JmsInfraManager constructor()"); //$NON-NLS-1$
	}

	/**
	 * Initialization of JMS environment <br/>
	 * @throws Exception
	 * 			<ul>
	 * 				<li> if properties are missing.</li>
	 * 				<li> Any exception occur during JMS server connection.</li>
	 * 				<li> JMSObjects specified in class interficating ${link #IXPGJmsConfigurationDeclaration} cannot be found.</li>
	 * 			</ul>
	 */
	private void init()
	throws Exception
	{
		logger.debug("Enter JmsInfraManager init() ..."); //$NON-NLS-1$

		URL url = XPGJmsInfraManager.class.getResource("/XPG/JmsProvider.properties");
		if(url == null)
			throw new Exception("JmsProvider.properties file is not present in the PATH"); //$NON-NLS-1$
		// The URL is opened as a plain File, so the properties must sit on the file system
		// and not inside an archive.
		String path = url.getPath();
		if(path == null)
			throw new Exception("JmsProvider.properties file is not present in the PATH"); //$NON-NLS-1$
		// Open JMS Provider properties file
		File resourceFile = new File(url.toURI());

		FileInputStream propInput = new FileInputStream(resourceFile);

		Properties initialProperties = new Properties();
		try {
			initialProperties.load(propInput);
		} finally {
			propInput.close();
		}


		// remove, not get: whatever is left afterwards is treated as the JNDI environment.
		String connectionFactory = (String) initialProperties.remove(CONNECTION_FACTORY_PROP);
		String jmsUser = (String) initialProperties.remove(JMS_USER_PROP);
		String jmsPwd = (String) initialProperties.remove(JMS_PWD_PROP);


		if(connectionFactory == null )
			throw new Exception("No definition found for property [" + CONNECTION_FACTORY_PROP + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		if(jmsUser == null )
			throw new Exception("No definition found for property [" + JMS_USER_PROP + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		if(jmsPwd == null )
			throw new Exception("No definition found for property [" + JMS_PWD_PROP + "]"); //$NON-NLS-1$ //$NON-NLS-2$

		// Any property beyond the three mandatory ones selects this branch, and all of them go
		// into the context.
		if (initialProperties.size() > 0) 			// we are on a live deployment
			mContext = new InitialContext(initialProperties);
		else if (inOdt) {							// we are in test
			Hashtable<String, String> prop = new Hashtable<String, String>();
			// Only reached when the file holds nothing but the three mandatory keys and
			// ADL_ODT_TMP is set; the values read from the file are then overridden.
			prop.put(Context.INITIAL_CONTEXT_FACTORY, "winstone.jndi.java.javaURLContextFactory");
			prop.put(Context.URL_PKG_PREFIXES, "winstone.jndi");
			mContext = new InitialContext(prop);

			// TODO if TestJmsProvider is modified => this name must be modified
			final String TEST_JMS_PROVIDER_IMPL = "com.ds.enovia.XPG.Infra.Jms.TestJmsProvider";
			Object aTestJmsProvider = Class.forName(TEST_JMS_PROVIDER_IMPL).getConstructor().newInstance();
			mContext.createSubcontext("java:comp/env/jms");
			// The same provider object is bound under three names, so lookups of any of them
			// resolve.
			mContext.bind("java:comp/env/jms/ConnectionFactory", aTestJmsProvider);
			// to check all is OK
			mContext.bind("java:comp/env/jms/V6", aTestJmsProvider);
			mContext.bind("java:comp/env/jms/XPDM", aTestJmsProvider);
			connectionFactory = "java:comp/env/jms/ConnectionFactory";
			jmsUser = "toto";
			jmsPwd = "toto";
		} else												// we are on production
			mContext = new InitialContext();

		// TODO - check connection factory exist.
		mConnectionFactory = (ConnectionFactory) mContext.lookup(connectionFactory);
		mConnection = mConnectionFactory.createConnection(jmsUser, jmsPwd);

		logger.info("Iterate over JMS declaration classes"); //$NON-NLS-1$
		for (String className : mJmsConfigDeclarationClassList) {
			logger.info("Name of class:  {} ", className); //$NON-NLS-1$
			Class aJmsClass = Class.forName(className);
			if (aJmsClass == null)
				throw new Exception("Class [" + className + "] not found."); //$NON-NLS-1$ //$NON-NLS-2$
			Method aGetInstanceMethod = aJmsClass.getMethod(METHOD_GET_INSTANCE);
			if (aGetInstanceMethod == null) {
				throw new Exception("Method [" + METHOD_GET_INSTANCE + "] not found in class:[" + className + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			IXPGJmsConfigurationDeclaration aIXPGJmsConfigurationDeclaration;
			aIXPGJmsConfigurationDeclaration = (IXPGJmsConfigurationDeclaration) aGetInstanceMethod.invoke(null);
			if (aIXPGJmsConfigurationDeclaration == null) {
				throw new Exception("Cannot obtain object from method [" + METHOD_GET_INSTANCE + "] from class:[" + className + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			// Registration of queues
			logger.info("Get queue list and register queues..."); //$NON-NLS-1$
			// Queues from every declaration class share one map; a duplicate name replaces the
			// earlier Destination.
			for (String aQueueName : aIXPGJmsConfigurationDeclaration.getQueueList()) {
				logger.info("Register queue: [ {} ]", aQueueName); //$NON-NLS-1$
				Destination aQueueDest = (Destination) mContext.lookup(aQueueName);
				mQueueMap.put(aQueueName, aQueueDest);
			}
			logger.info("Get consumer list ..."); //$NON-NLS-1$
			for (Map<String, String> aConsumerMap : aIXPGJmsConfigurationDeclaration.getConsumerList()) {
				String aConsumerName = aConsumerMap.get(KEY_CONSUMER_NAME);
				if (aConsumerName == null) {
					throw new Exception("Key [" + KEY_CONSUMER_NAME + "] not found for consumer obtained from class:[" + className + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				logger.info("Creating consumer: [ {} ] ", aConsumerName); //$NON-NLS-1$
				// The queue is resolved only from mQueueMap, so it must come from a queue list
				// processed earlier, in this or a previous class.
				String aConsumQueueName = aConsumerMap.get(KEY_CONSUMER_QUEUENAME);
				if (aConsumQueueName == null) {
					throw new Exception("Key [" + KEY_CONSUMER_QUEUENAME + "] not found for consumer [" + KEY_CONSUMER_NAME + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				String aConsumSelector = aConsumerMap.get(KEY_CONSUMER_SELECTOR);
				if (aConsumSelector == null) {
					throw new Exception("Key [" + KEY_CONSUMER_SELECTOR + "] not found for consumer [" + KEY_CONSUMER_NAME + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				String aConsumListener = aConsumerMap.get(KEY_CONSUMER_LISTENERCLASS);
				if (aConsumListener == null) {
					throw new Exception("Key [" + KEY_CONSUMER_LISTENERCLASS + "] not found for consumer [" + KEY_CONSUMER_NAME + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				Destination aDestination = (Destination) mQueueMap.get(aConsumQueueName);
				// Each consumer has its own session, because a JMS session is single-threaded and
				// delivers to its listeners serially.
				Session aSession = mConnection.createSession(Boolean.FALSE, Session.AUTO_ACKNOWLEDGE);
				logger.debug("Created session for this consumer"); //$NON-NLS-1$

				MessageConsumer messageConsumer = aSession.createConsumer(aDestination, aConsumSelector);
				logger.debug("Created this consumer"); //$NON-NLS-1$
				// Listener classes need a public no-argument constructor.
				MessageListener aMessageListener = (MessageListener) Class.forName(aConsumListener).getConstructor().newInstance();
				logger.info("Created message listener: [ {} ] for this consumer with selector: [ {} ]", aMessageListener.hashCode(), aConsumSelector); //$NON-NLS-1$
				messageConsumer.setMessageListener(aMessageListener);
			}
		}

		// Create one session shared by all producers to publish JMS messages
		Session aSession = mConnection.createSession(Boolean.FALSE, Session.AUTO_ACKNOWLEDGE);
		// One session serves every producer; sendMapMessage is synchronized because of this.
		mSessionMap.put(SESSION_PRODUCER, aSession);

		// Automatically create one producer per queue
		Iterator iterQueue = mQueueMap.entrySet().iterator();
		logger.info("Creating JMS producers ..."); //$NON-NLS-1$
		while (iterQueue.hasNext()) {
			Map.Entry currentEntry = (Map.Entry) iterQueue.next();
			String key = (String) currentEntry.getKey();
			// One producer per registered queue, whether or not any consumer reads from it.
			MessageProducer aMessageProducer = aSession.createProducer((Destination) currentEntry.getValue());
			logger.info("Created producer for queue [ {} ]", key); //$NON-NLS-1$
			mProducerMap.put(key + PATTERN_MAP_PRODUCER, aMessageProducer);
		}
		logger.info("Start JMS connection ..."); //$NON-NLS-1$
		// Started last, so no message reaches a listener before all consumers and producers exist.
		mConnection.start();
		logger.info("JMS connection started"); //$NON-NLS-1$

		logger.debug("Exit JmsInfraManager init()"); //$NON-NLS-1$
	}

	/**
	 * Return instance of singleton
	 * @return instance of singleton
	 * @throws Exception
	 * 		if error occurs in initialisation of singleton.
	 */
	public static synchronized XPGJmsInfraManager getInstance()
	throws Exception
	{
		if (sJmsInfraManager == null) {
			// The instance is stored only once init succeeds, so a failed init is run again by the
			// next call; what the failed init opened is closed.
			XPGJmsInfraManager aJmsInfraManager = new XPGJmsInfraManager();
			try {
				aJmsInfraManager.init();
			} catch (Exception e) {
				aJmsInfraManager.close();
				throw e;
			}
			sJmsInfraManager = aJmsInfraManager;
		}

		return sJmsInfraManager;
	}

	/**
	 * Close every JMS objects
	 * @throws Exception if closing the context or the connection fails
	 */
	public void close()
	throws Exception
	{
		logger.debug("Enter JmsInfraManager close() ..."); //$NON-NLS-1$
		// The context is closed first. If that throws, the connection is left open and the
		// exception propagates.
		try {
			if (mContext != null) {
				logger.debug("Close JMS context"); //$NON-NLS-1$
				mContext.close();
			}

			if (mConnection != null) {
				logger.debug("Close JMS connexion"); //$NON-NLS-1$
				mConnection.close();
			}
		} catch (Exception e) {
			throw e;
		}
		logger.debug("Exit JmsInfraManager close()"); //$NON-NLS-1$
	}

	/**
	 * Send a message to the JMS server
	 * @param iDestination identifier of object using this api (example: the queue name).
	 * @param iMessageBodyProps set of properties to include in the jms message (this set can be null)
	 * @param iMessageCoreProps set of properties to include in jms message this kind of properties cause the server to be impacted (can be null)
	 * @throws Exception if no session or producer exists for the destination, or if an error occurs during creation or send.
	 */
	public synchronized void sendMapMessage(String iDestination, Properties iMessageBodyProps, Properties iMessageCoreProps)
	throws Exception
	{
		logger.debug("Enter sendMapMessage() ..."); //$NON-NLS-1$
		logger.info("Receive request. Destination:  {}", iDestination); //$NON-NLS-1$
		logger.debug("Retrieving JMS session and producer for this destination ..."); //$NON-NLS-1$
		Session session = (Session) mSessionMap.get(SESSION_PRODUCER);
		// iDestination must be the exact queue name registered at init.
		MessageProducer producer = (MessageProducer) mProducerMap.get(iDestination + PATTERN_MAP_PRODUCER);
		if (session == null || producer == null) {
			throw new Exception("JMS session and/or JMS producer for destination [" + iDestination + "] is null"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			logger.debug("JMS session and producer found."); //$NON-NLS-1$
			// Create a message
			logger.debug("Creating JMS map message ..."); //$NON-NLS-1$
			MapMessage mapMessage = session.createMapMessage();
			// Core properties become message header properties that selectors can match; body
			// properties become map entries.
			if(iMessageCoreProps != null){
				logger.debug("Adding core JMS message properties ..."); //$NON-NLS-1$
				Enumeration coreEnum = iMessageCoreProps.propertyNames();
				while(coreEnum.hasMoreElements()){
					String key = (String)coreEnum.nextElement();
					String value = iMessageCoreProps.getProperty(key);
					// Exact, case-sensitive match: only the key "JMSType" sets the header, and
					// every other key becomes a string property.
					if(JMS_TYPE.compareTo(key) == 0)
								mapMessage.setJMSType(value);
					else
						mapMessage.setStringProperty(key, value);
					logger.debug("Added core JMS message property: [ {} ] =[ {} ]", key, value); //$NON-NLS-1$
				}
			}
			if(iMessageBodyProps != null){
				logger.debug("Adding properties to the body of JMS message ..."); //$NON-NLS-1$
				// propertyNames also lists keys that come only from the Properties defaults.
				Enumeration bodyEnum = iMessageBodyProps.propertyNames();
				while(bodyEnum.hasMoreElements()){
					String key = (String)bodyEnum.nextElement();
					String value = iMessageBodyProps.getProperty(key);
					mapMessage.setString(key, value);
					logger.debug("Added property to the body of message: [ {} ] = [ {} ] ", key, value); //$NON-NLS-1$
				}
			}
			logger.info("Sending JMS message..."); //$NON-NLS-1$
			producer.send(mapMessage);
			logger.info("JMS message :  {} sent", mapMessage.getJMSMessageID()); //$NON-NLS-1$
			logger.debug("Exit sendMapMessage()"); //$NON-NLS-1$
		}

	}
}
