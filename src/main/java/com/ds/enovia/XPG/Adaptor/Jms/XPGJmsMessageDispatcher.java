package com.ds.enovia.XPG.Adaptor.Jms;

import com.ds.enovia.XPG.AdaptorInfra.Util.LoggerUtil;
import com.ds.enovia.XPG.Infra.Jms.XPGJmsInfraManager;

import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * XPGJmsMessageDispatcher class
 */
public final class XPGJmsMessageDispatcher {

   /**
    * Singleton
    */
   public static XPGJmsMessageDispatcher sXPGJmsMessageDispatcher = null;

   /**
    * logger
    */
   private static Logger logger = 
         LoggerUtil.getAdaptorInfraServerLogger(XPGJmsMessageDispatcher.class);

   /******************************************
    * Constants used to create JMS Properties
    ******************************************/
   /**
    * String used as name for the JMS message exchange type 
    */
   private static final String JMS_TYPE = "JMSType";

   /* 
    * Private constructor (singleton object) 
    */
   private XPGJmsMessageDispatcher (){
      // Empty constructor
   }

   /**
    * Static Singleton creation method
    * singleton pattern
    * @return XPGJmsMessageDispatcher
    */
   public static synchronized XPGJmsMessageDispatcher getInstance () {

      // Creation runs under the method's lock, so concurrent first calls share one instance.
      if (sXPGJmsMessageDispatcher == null) {

         sXPGJmsMessageDispatcher = new XPGJmsMessageDispatcher ();
      }

      return sXPGJmsMessageDispatcher;
   }

   /**
    * Allows to send a JMS map message to the right JMS destination
    * @param      aTargetSiteId - the site where the data is targeted
    * @param      aExchangeType - a string with exchange type e.g. "PRODUCTMirror"
    * @param      aCoreParameters - java properties for the JMS message properties
    * @param      aBodyParameters - java properties for the JMS message body
    * @return     true if the request has been sent
    */
   public boolean sendMapMessage (final String aTargetSiteId,
         final String aExchangeType, 
         final Properties aCoreParameters,
         final Properties aBodyParameters )
   {
      // Every Exception is caught below, so callers only ever see true or false, never an
      // exception.
      boolean          lRequestSentToTargetDestination = false;
      boolean          lHasBeenProcessedLocally        = false;
      Properties       lCoreJmsProperties              = null;

      logger.info ("Receive request. Target site:  {}  | Exchange type: {}", 
            aTargetSiteId, aExchangeType);

      try {
         // DEBUG
         if (logger.isDebugEnabled () && aCoreParameters != null) {

            logger.debug ("Core message parameters are: ");

            Enumeration<?> lPropertiesKeys = aCoreParameters.propertyNames();

            while (lPropertiesKeys.hasMoreElements() ) {

               String key = (String)lPropertiesKeys.nextElement();
               String value = aCoreParameters.getProperty(key);

               // DEBUG
               logger.debug ("[ {} ] = [ {} ]", key, value);
            }
         }

         logger.debug("Preparing core JMS message properties ...");
         // JMSType is set first, so a JMSType entry in aCoreParameters replaces it when putAll
         // runs below. A null aExchangeType makes setProperty throw, and the call returns false.
         lCoreJmsProperties = new Properties ();
         
         // Set exchange type
         lCoreJmsProperties.setProperty (JMS_TYPE, aExchangeType);

         // DEBUG
         logger.debug("Added core JMS message property: [" + JMS_TYPE + 
                                       "]" + "=[" + aExchangeType + "]");

         if  ( aCoreParameters != null ) {

            // Local processing is needed when the flag is absent or exactly "false"; any other
            // value skips it. Only PRODUCTMirror may be processed locally, and any other type
            // makes the call return false.
            if ( aCoreParameters.get("hasBeenLocallyProcessed") == null ||
                  ( (String)aCoreParameters.get("hasBeenLocallyProcessed")).compareTo("false") == 0)  {

               if ( aExchangeType.compareTo("PRODUCTMirror") == 0 ) {

                  lHasBeenProcessedLocally = true;

                  // DEBUG
                  logger.debug("Local processing is: [ {} ]", lHasBeenProcessedLocally);
               }
               else {
                  // Unsupported
                  throw new Exception ("Unsupported exchange type: [" + aExchangeType +"]");
               }
            }

            // The flag is removed from the caller's own Properties so that it is not forwarded
            // with the message.
            if (aCoreParameters.get("hasBeenLocallyProcessed") != null) {
               aCoreParameters.remove("hasBeenLocallyProcessed");
            }

            // Add core message Properties
            lCoreJmsProperties.putAll(aCoreParameters);

            // DEBUG
            logger.debug("Added core message parameters to core JMS message properties");
         }

         // DEBUG
         if (logger.isDebugEnabled () && aBodyParameters != null) {

            logger.debug ("Body message parameters are: ");

            Enumeration<?> lPropertiesKeys = aBodyParameters.propertyNames();

            while (lPropertiesKeys.hasMoreElements() ) {

               String key = (String)lPropertiesKeys.nextElement();
               String value = aBodyParameters.getProperty(key);

               // DEBUG
               logger.debug ("[ {} ] = [ {} ]", key, value);
            }
         }

         // In local mode the message always goes to the queue of site V6, whatever aTargetSiteId
         // is, and the body keys are not checked.
         if ( lHasBeenProcessedLocally )  {

            // Because this is a local processing in push mode we have to deviate the message to the DS queue

            // Retrieve the DS Queue from the XPG site properties
            String lJmsQueueName = XPGJmsConfigLoader.getInstance().getJmsQueueFromSite("V6");

            logger.info("Local processing in push mode. Change destination and send request to DS queue: [" +
                  lJmsQueueName +"]");

            // Send JMS map message to the DS target XPG adaptor
            XPGJmsInfraManager.getInstance().sendMapMessage ( lJmsQueueName, aBodyParameters, lCoreJmsProperties );
         }
         else {

            // Check body message properties
            checkMessageBodyProperties (aBodyParameters);

            // Retrieve the eventual JMS Queue from the XPG site properties
            String lJmsQueueName = XPGJmsConfigLoader.getInstance().getJmsQueueFromSite(aTargetSiteId);

            logger.info("No local processing or pull mode. Send directly request to destination queue: [" +
                  lJmsQueueName +"]");

            // Send JMS map message directly to the final XPG adaptor
            XPGJmsInfraManager.getInstance().sendMapMessage ( lJmsQueueName, aBodyParameters, lCoreJmsProperties );
         }       

         // Reached only when the send returned without throwing.
         lRequestSentToTargetDestination = true;
      }
      catch (Exception e) {
         // The stack is logged one frame per line. The cause chain is not logged.
         logger.error("Exception: " + e.getMessage());
         for (java.lang.StackTraceElement element: e.getStackTrace())
         {
            logger.error(element.toString());
         }
      }

      logger.debug ("Exit sendMapMessage()");

      return lRequestSentToTargetDestination;
   }

   /**
    * Check if all expected body message properties are present
    * @param      aBodyParameters - java properties for the JMS message body
    * @throws Exception 
    */
   private void checkMessageBodyProperties (final Properties aBodyParameters) 
         throws Exception {

      String[] lExpectedKeys =  {
            "SourceSiteId",
            "FileServerPlaceHolderId", 
            "DataFileName"};

      for ( String elem : lExpectedKeys ) {

         // Only a missing key fails; an empty value passes. A null aBodyParameters throws here,
         // and sendMapMessage returns false.
         if ( aBodyParameters.getProperty(elem) == null )  {

            throw new Exception ("Expected body message property [" + 
                        elem + "] not found");
         }
      }

      return;
   }
}
