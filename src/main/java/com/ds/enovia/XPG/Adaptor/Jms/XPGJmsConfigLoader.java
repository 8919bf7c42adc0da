package com.ds.enovia.XPG.Adaptor.Jms;

import com.ds.enovia.XPG.AdaptorInfra.Util.LoggerUtil;
import com.ds.enovia.XPG.AdaptorInfra.Util.XPGAdaptorInfraConfigLoader;
import com.ds.enovia.XPG.Infra.Jms.IXPGJmsConfigurationDeclaration;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * XPGJmsConfigLoader class
 */
public final class XPGJmsConfigLoader implements IXPGJmsConfigurationDeclaration {

   /**
    * JMS listener class name
    */
   private static final String JMS_LISTENER_CLASS_NAME = "com.ds.enovia.XPG.Adaptor.Jms.XPGJmsMessageListener";

   /**
    * keys to use to detect JMS properties in adaptor
    * configuration properties
    */
   private static final String JMS_SITE_KEY_START     = "XPG.jms.site.";

   private static final String JMS_CONSUMER_KEY_START = "XPG.jms.consumer.";

   /**
    * Adaptor infrastructure logger
    */
   private static Logger logger =
      LoggerUtil.getAdaptorInfraServerLogger(XPGJmsConfigLoader.class);

   /**
    * Singleton pattern
    */
   private static XPGJmsConfigLoader sXPGJmsConfigLoader = null;

   /**
    * List of JMS queues and JMS consumers
    */
   Map<String, String> mQueueSiteMapping =
      new HashMap<String, String>();

   List<String> mQueueList =
      new ArrayList<String>();

   List<Map<String, String>> mConsumerList =
      new ArrayList<Map<String, String>>();

   /**
    * Private constructor
    */
   private XPGJmsConfigLoader ()
   {
      // private constructor for static class
   }

   /**
    * Initialization from the adaptor configuration properties. It
    * calls XPGAdaptorInfraConfigLoader -> gets JMS 
    * destination queues & consumers
    * @throws Exception
    */
   private void init ()
      throws Exception
   {
      Properties   lConfigurationProperties =
         XPGAdaptorInfraConfigLoader.getInstance ().getProperties ();

      if (lConfigurationProperties == null ) {

         throw new Exception
         ("Adaptor configuration properties are null");
      }

      Enumeration<?> keysList = lConfigurationProperties.keys();

      while ( keysList.hasMoreElements() ) {
         // A key that is not a String fails this cast and aborts init with a ClassCastException.
         String key = (String)keysList.nextElement();

         if (key.startsWith(JMS_SITE_KEY_START)) {
            // For example, XPG.jms.site.A=Q1 maps site A to queue Q1.
            String jmsSiteName =
               key.substring((JMS_SITE_KEY_START).length()) ;
            String jmsSiteQueue =
               lConfigurationProperties.getProperty(key);

            logger.debug("Find XPG jms site declaration: " +
                  "key: [ {} ] site: [ {} ] queue : [ {} ]", 
                  key, jmsSiteName, jmsSiteQueue);

            mQueueSiteMapping.put(jmsSiteName, jmsSiteQueue);
            // Two sites that share one queue add that queue twice to this list.
            mQueueList.add(jmsSiteQueue ) ;
         }

         if (key.startsWith(JMS_CONSUMER_KEY_START)) {                  
            String jmsConsumerName = key.substring(
                  (JMS_CONSUMER_KEY_START).length());
            // Every consumer is bound to the queue of site V6, read from its own key so that the
            // order in which keys() visits the keys does not matter.
            String jmsConsumerQueue = lConfigurationProperties.getProperty(JMS_SITE_KEY_START + "V6");
            String jmsConsumerSelector =
               lConfigurationProperties.getProperty(key);

            logger.debug("Find XPG consumer declaration: " +
                  "key: [ {} ] selector : [ {} ]", 
                  key, jmsConsumerSelector);

            Map <String, String> lJmsConsumer = new HashMap<String, String> ();
            lJmsConsumer.put("JmsConsumerName", jmsConsumerName);
            lJmsConsumer.put("JmsQueueName", jmsConsumerQueue);
            lJmsConsumer.put("Selector", jmsConsumerSelector);
            lJmsConsumer.put("ListenerClass", JMS_LISTENER_CLASS_NAME);

            mConsumerList.add(lJmsConsumer);
         }
      }  

      return;
   }

   /**
    * Implements singleton pattern
    * @return XPGJmsConfigLoader - singleton object
    * @throws Exception
    */
   public static synchronized XPGJmsConfigLoader getInstance ()
      throws Exception
   {
      if (sXPGJmsConfigLoader == null) {

         // The instance is stored only once init succeeds, so a failed init is run again by the
         // next call.
         XPGJmsConfigLoader lXPGJmsConfigLoader = new XPGJmsConfigLoader ();
         lXPGJmsConfigLoader.init();
         sXPGJmsConfigLoader = lXPGJmsConfigLoader;
      }

      return sXPGJmsConfigLoader;
   }

   /**
    * Get the mapped destination JMS Queue name from the site name
    * @param aXPDMXpgSiteName - a site name
    * @return jmsQueueName - mapped jms queue name
    */
   public String getJmsQueueFromSite (String aXPDMXpgSiteName) {

      // Null for a site that has no XPG.jms.site. key.
      String lJmsQueueName = mQueueSiteMapping.get(aXPDMXpgSiteName);

      return lJmsQueueName;
   }

   @Override
   public List<Map<String, String>> getConsumerList() {
      // Returns the field itself, so a change made by one caller is seen by every user of the
      // singleton.
      return mConsumerList;
   }

   @Override
   public List<String> getQueueList() {
      // As with getConsumerList, the live list is returned.
      return mQueueList;
   }
}
