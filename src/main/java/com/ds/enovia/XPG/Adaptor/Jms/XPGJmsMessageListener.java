package com.ds.enovia.XPG.Adaptor.Jms;

import com.ds.enovia.XPG.Adaptor.ProcessingServices.XPGExchangeProcessingResult;
import com.ds.enovia.XPG.Adaptor.ProcessingServices.XPGExchangeProcessingSelector;
import com.ds.enovia.XPG.Adaptor.ProcessingServices.XPGExchangeProcessingSupervisor;
import com.ds.enovia.XPG.AdaptorInfra.Util.LoggerUtil;

import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;

import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.slf4j.Logger;

/**
 * XPGJmsMessageListener implements javax.jms.MessageListener
 */
public class XPGJmsMessageListener  implements MessageListener {

   /**
    * Constants DATA_FILE_NAME, ATTACHMENTS_FILE_NAME and XPG_NO_JOB
    */
   private static final String DATA_FILE_NAME        = "data.xml";
   private static final String ATTACHMENTS_FILE_NAME = "attachments.xml";
   /**
    * Name of the environment variable that chooses XPGExchangeProcessingSelector over the
    * supervisor when set to true.
    */
   private final static String XPG_NO_JOB            = "XPG_NO_JOB";

   /**
    * Logger static attribute
    */
   private static Logger logger = LoggerUtil.getAdaptorInfraServerLogger(XPGJmsMessageListener.class);

   /**
    * Constructor
    */
   public XPGJmsMessageListener () {
      // Empty body here
   }

   /**
    * This is the OnMessage JMS listener method implementation
    * @param aXpdmJmsMessage - the received JMS message
    */
   public void onMessage (Message aXpdmJmsMessage) {

      // JMS Message core properties
      Properties       lMessageProperties          = new Properties ();

      // DEBUG
      logger.debug ("Enter onMessage() of JMS listener [ {} ] ...", this.hashCode());

      try {
         logger.info ("Received a Message: [ {} ]", aXpdmJmsMessage.getJMSMessageID ());

         // Identify XPG job exchange type
         String lExchangeType = aXpdmJmsMessage.getJMSType ();
         // Null or blank check
         if ( null == lExchangeType || "".compareTo(lExchangeType) == 0 ) {

            // Error
            throw new Exception ("JMSType is null or blank");
         }

         logger.info ("JMSType is: [ {} ]",  lExchangeType);

         // Copy received java properties into final lMessageProperties object for external processings
         logger.debug ("Copy JMS message core properties into processing parameters  ...");             

         // List all Java properties in the XPG JMS message
         Enumeration<String> lJmsMessageProperties = (Enumeration<String>)aXpdmJmsMessage.getPropertyNames ();

         // Every header property is copied. getStringProperty turns boolean and numeric values
         // into their string form.
         while ( lJmsMessageProperties.hasMoreElements () ) {

            // Read next property name
            String lName = lJmsMessageProperties.nextElement ();
            // Store property name and value
            lMessageProperties.setProperty (lName, aXpdmJmsMessage.getStringProperty (lName));   

            String lPropertyValue = aXpdmJmsMessage.getStringProperty(lName);
            if ( lPropertyValue != null )  {

               // DEBUG
               logger.debug("Added processing parameter: [ {} ] = [ {} ]", lName, lPropertyValue);
            }
         }

         //
         // The SourceObjectsIdentifiers property is only present in the
         // JMS message if it has to be processed locally
         //
         logger.debug("Testing if we have a local or remote JMS message ...");

         // The presence of SourceObjectsIdentifiers chooses the branch. With it, the message is
         // exported here and then forwarded. Without it, the message is imported.
         if ( aXpdmJmsMessage.getStringProperty("SourceObjectsIdentifiers") != null ) {

            //
            // Process this message then send it to remote site
            //
            logger.info("This is a local processing");

            logger.debug("Testing if we have received a JMS Map message ...");
            if (  ! (aXpdmJmsMessage instanceof MapMessage ) ) {

               throw new Exception("Message received is not a JMS map message.");
            }

            logger.debug("We have received a JMS Map message.");

            // Copy received java properties into final processing object for external processings
            logger.debug ("Copy message body properties into processing parameters  ...");

            // Body entries are copied after the header properties and replace any with the same
            // name. A body entry whose value is null makes setProperty throw, so the message is
            // not acknowledged.
            Enumeration<String> mapNames = (Enumeration<String>) ( (MapMessage)aXpdmJmsMessage ).getMapNames ();

            while ( mapNames.hasMoreElements () ) {

               String lName = mapNames.nextElement();

               // Get message body property value
               String lValue = ( (MapMessage)aXpdmJmsMessage ).getString (lName);

               // Add the property to processing parameters object
               lMessageProperties.setProperty( lName, lValue );

               // DEBUG
               logger.debug(" Added processing parameter: [ {} ] = [ {} ]", lName, lValue);
            }

            // ExchangeType, FileServerPlaceHolderId, DataFileName and AttachmentsFileName are set
            // after the body copy, so they replace body entries of the same names. A new
            // placeholder id is drawn on every delivery, so a redelivered message gets a different
            // one.
            lMessageProperties.setProperty( "ExchangeType", lExchangeType);

            // DEBUG
            logger.debug (" Added processing parameter: [ {} ] = [ {} ]", "ExchangeType", lExchangeType);

            // Set file server placeholder identifier
            String lFileServerPlaceHolderId = UUID.randomUUID ().toString ();

            lMessageProperties.setProperty ("FileServerPlaceHolderId", lFileServerPlaceHolderId);

            // DEBUG
            logger.debug (" Added processing parameter: [ {} ] =[ {} ]", "FileServerPlaceHolderId", 
                  lFileServerPlaceHolderId );

            // Set the expected data xml file
            lMessageProperties.setProperty("DataFileName", DATA_FILE_NAME);

            // DEBUG
            logger.debug(" Added processing parameter: [ {} ] =[ {} ]", "DataFileName", DATA_FILE_NAME); 

            // Set the expected attachments xml file
            lMessageProperties.setProperty ("AttachmentsFileName", ATTACHMENTS_FILE_NAME);

            // DEBUG
            logger.debug(" Added processing parameter: [ {} ] =[ {} ]", "AttachmentsFileName", ATTACHMENTS_FILE_NAME); 

            // Calls external processing services ...
            XPGExchangeProcessingResult lXpdmExchangeProcessingResult = null;

            // The selector runs only when XPG_NO_JOB equals "true", ignoring case. When it is
            // unset or holds any other value, the supervisor runs and also receives an Info entry.
            final String lXPGNoJobKey = System.getenv(XPG_NO_JOB);
            if ( lXPGNoJobKey != null && lXPGNoJobKey.equalsIgnoreCase("true") ) {

               logger.info ("Calling exchange processing selector ...");

               lXpdmExchangeProcessingResult = new XPGExchangeProcessingSelector ().exchangeExport (lMessageProperties);
            }
            else {

               logger.info ("Calling exchange processing supervisor ...");

               // Add an information feed.
               final String lInfo = "EXPORT: message: " + aXpdmJmsMessage.getJMSMessageID () +
                     " to " + aXpdmJmsMessage.getStringProperty("TargetSiteIds") ;
               // Set the info.
               lMessageProperties.setProperty ("Info", lInfo );

               lXpdmExchangeProcessingResult = 
                     new XPGExchangeProcessingSupervisor().exchangeExport (lMessageProperties);
            }

            // This needs to be tested otherwise the message will be acknowledged
            logger.info ("Testing result ...");
            // A failed result throws, so the message stays unacknowledged and nothing is
            // forwarded.
            if ( lXpdmExchangeProcessingResult.isOk () ) {

               logger.info ("Local processing ended for [ {} ]", aXpdmJmsMessage.getJMSMessageID ()); 

               // Display result in logs as an information
               logger.info ("Result message is: [ {} ]", lXpdmExchangeProcessingResult.getMessage ());
            }
            else {
               // Exchange processing failed
               throw new Exception ("Error in processing message: [" + aXpdmJmsMessage.getJMSMessageID () +
                     "]" + ". Result message is: [" + lXpdmExchangeProcessingResult.getMessage () + "]");
            }

            //
            // Then need also to send the message to the target site
            //
            logger.debug("Processing is finished. Can now send new JMS message to target site ...");

            // Must build the new JMS "local" message and send it to the final XPG adapter
            // The new java properties are built from the received ones
            logger.debug("Preparing core message parameters ...");

            // hasBeenLocallyProcessed is set before the received properties are copied, so a
            // property of that name in the received message replaces "true". With "true", the
            // dispatcher skips its local branch and sends straight to the target site's queue.
            Properties lCoreJmsProperties = new Properties();

            // Define that this message has been locally processed
            lCoreJmsProperties.setProperty("hasBeenLocallyProcessed", "true");

            // DEBUG
            logger.debug("Added core JMS message property: [ {} ] = [true]", "hasBeenLocallyProcessed");

            // Copy other core message properties from received message
            Enumeration<String> lPropertyNames = (Enumeration<String>)aXpdmJmsMessage.getPropertyNames ();             

            // Leaving out SourceObjectsIdentifiers makes the receiving listener take the import
            // branch instead of exporting again.
            while ( lPropertyNames.hasMoreElements () ) {

               String lName = lPropertyNames.nextElement();

               // Remove the "SourceObjectsIdentifiers" property to avoid a new local processing
               if ( ! "SourceObjectsIdentifiers".equals(lName) ) {

                  // Store property name and value
                  lCoreJmsProperties.setProperty (lName, aXpdmJmsMessage.getStringProperty (lName));

                  String lPropertyValue = aXpdmJmsMessage.getStringProperty (lName);
                  if ( lPropertyValue != null )  {

                     // DEBUG
                     logger.debug("Added parameter from request: [ {} ] = [ {} ]", lName, lPropertyValue);
                  }
               }
            }

            logger.debug("Preparing body message parameters ...");
            // These three keys are exactly the ones that the dispatcher and
            // checkMapMessageProperties require. AttachmentsFileName is not forwarded.
            Properties lBodyJmsProperties = new Properties();
            lBodyJmsProperties.setProperty ("FileServerPlaceHolderId", lFileServerPlaceHolderId);

            // DEBUG
            logger.debug("Added body message parameter: [ {} ] = [ {}] ", 
                  "FileServerPlaceHolderId", lFileServerPlaceHolderId);               

            lBodyJmsProperties.setProperty("DataFileName", DATA_FILE_NAME);

            // DEBUG
            logger.debug("Added body message parameter: [[ {} ] = [ {}]", 
                  "DataFileName", DATA_FILE_NAME);               

            // V6 is the same site name that the config loader binds consumers to and that the
            // dispatcher uses for local processing.
            lBodyJmsProperties.setProperty("SourceSiteId", "V6");

            // DEBUG
            logger.debug("Added body message parameter: [[ {} ] = [ {}]", 
                  "SourceSiteId", "V6");               

            // TargetSiteIds is passed as one site name and looked up directly in the site-to-queue
            // mapping.
            final String lTargetSiteId = aXpdmJmsMessage.getStringProperty ("TargetSiteIds");

            logger.info ("Send message to target site name: [ {} ]", lTargetSiteId);             

            // Send JMS map message to the target adaptor
            if ( ! XPGJmsMessageDispatcher.getInstance ().sendMapMessage (
                                       lTargetSiteId, 
                                       lExchangeType,
                                       lCoreJmsProperties,
                                       lBodyJmsProperties ) ) {

               // The export has already succeeded at this point, yet throwing still leaves the
               // message unacknowledged.
               throw new Exception ("Cannot send JMS map message.");
            }
         }
         else {

            //
            // Remote JMS message that must be processed.
            //
            logger.info ("This is a remote processing");

            logger.debug("Testing if we have a JMS Map message ...");
            if (  ! (aXpdmJmsMessage instanceof MapMessage ) ) {

               throw new Exception("Message received is not a JMS map message.");
            }

            logger.debug("We have received a JMS Map message.");

            // Check expected message body properties
            logger.info ("Check expected message body properties ...");
            // Runs before SourceSiteId is read, so a message missing any required key fails before
            // the import.
            checkMapMessageProperties ((MapMessage)aXpdmJmsMessage);

            // SourceSiteId key in the JMS message
            String lSourceSiteName = ( (MapMessage)aXpdmJmsMessage ).getString ("SourceSiteId");

            logger.info ("Source site name is: [ {} ]",  lSourceSiteName);             

            // Copy received java properties into final lMessageProperties object for external processings
            logger.debug ("Copy message body properties into processing parameters  ...");

            // Body entries replace header properties of the same name, and ExchangeType, set after
            // the loop, replaces both.
            Enumeration<String> lMapNames = (Enumeration<String>) ( (MapMessage)aXpdmJmsMessage ).getMapNames ();

            while ( lMapNames.hasMoreElements () ) {

               String lName = lMapNames.nextElement();

               // Get message property value
               String lValue = ( (MapMessage)aXpdmJmsMessage ).getString (lName);

               // Add the property to processing parameters object
               lMessageProperties.setProperty (lName, lValue);

               // DEBUG
               logger.debug(" Added processing parameter: [ {} ] = [ {} ]", lName, lValue);
            }

            // Add information about exchange type
            lMessageProperties.put("ExchangeType", lExchangeType);

            // DEBUG
            logger.debug(" Added processing parameter: [ {} ] = {}", "ExchangeType", lExchangeType);

            XPGExchangeProcessingResult lXpdmExchangeProcessingResult = null;

            // Same XPG_NO_JOB switch as in the export branch.
            final String lXPGNoJobKey = System.getenv(XPG_NO_JOB);
            if ( lXPGNoJobKey != null && lXPGNoJobKey.equalsIgnoreCase("true") ) {

               logger.info ("Calling exchange processing selector ...");

               lXpdmExchangeProcessingResult = new XPGExchangeProcessingSelector ().exchangeImport(lMessageProperties);
            }
            else {

               logger.info ("Calling exchange processing supervisor ...");

               // Add an information feed.
               final String lInfo = "IMPORT: message: " + aXpdmJmsMessage.getJMSMessageID () + 
                     " from " + ( (MapMessage)aXpdmJmsMessage ).getString ("SourceSiteId");
               // Set the info.
               lMessageProperties.setProperty ("Info", lInfo );

               lXpdmExchangeProcessingResult = new XPGExchangeProcessingSupervisor().exchangeImport(lMessageProperties);
            }

            logger.info ("Testing result ...");
            // A failed import result throws, so the message is not acknowledged.
            if ( lXpdmExchangeProcessingResult.isOk () ) {

               logger.info ("Remote processing ended successfully for  {} ", aXpdmJmsMessage.getJMSMessageID ()); 

               // Display result in logs as an information
               logger.info ("Result message is: [ {} ] ", lXpdmExchangeProcessingResult.getMessage ());
            }
            else {
               // Exchange processing failed
               throw new Exception ("Error in processing message: [" + aXpdmJmsMessage.getJMSMessageID () + 
                     "]" + ". Result message is: [" + 
                     lXpdmExchangeProcessingResult.getMessage () + "]");
            }
         }      
      }
      catch (Exception e) {

         // Only the message text is kept in the RuntimeException; the original cause and its stack
         // trace are lost.
         logger.error ("Message NOT read or acknowledged: "
               + " {} ", e.getMessage());

         // Rethrow to avoid message acknowledgement
         throw new RuntimeException(e.getMessage());
      }

      // Can leave now
      return;
   }

   /**
    * Check if all expected properties are present
    * @param aXpdmJmsMessage - a JMS map message
    * @throws Exception
    */
   private void checkMapMessageProperties (final MapMessage aXpdmJmsMessage)
         throws Exception
   {

      // Only a missing entry fails; an empty string passes. These are the same keys the dispatcher
      // checks before sending.
      String[] lExpectedProperties =  {
            "SourceSiteId",
            "FileServerPlaceHolderId",
            "DataFileName"
      };

      for (String elem : lExpectedProperties) {

         if ( aXpdmJmsMessage.getString (elem) == null ) {

            throw new Exception ("Expected body message property [" + 
                  elem + "] not found");
         }
      }
   }
}
