package com.ds.enovia.XPG.Adaptor.ProcessingServices;

import com.ds.enovia.XPG.AdaptorInfra.Util.LoggerUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import matrix.db.Context;

import org.slf4j.Logger;

/**
 * Runs an export or import in the current JVM. It builds the handler argument map from the
 * processing properties, loads the handler class by name and calls it directly, with no background
 * job.
 */
public class XPGExchangeProcessingSelector {

	//
	// Private constants definition
	// ********************************************************************************************************************

	private static final String PRODUCT_EXCHANGE_HANDLER_CLASSNAME = "com.ds.enovia.XPG.ExchangeHandler.XPGProductExchangeHandler";
	
	// Processing parameters
	private static final String EVENT_NAME = "EventName";
	private static final String EVENT_SHADOW_DIR = "EventShadowDir";
	private static final String EVENT_ID = "EventId";
	private static final String HAS_BULK_DATA = "hasBulkData";
	private static final String HAS_META_DATA = "hasMetaData";
	private static final String EVENT_STATE = "EventState";
	private static final String LOCAL_PROCESSING = "LOCAL_PROCESSING";
	private static final String REMOTE_PROCESSING = "REMOTE_PROCESSING";
	private static final String NO_ATTACHMENTS_FILE = "NoAttachmentsFile";
	
	//
	// Class logger
	// ********************************************************************************************************************
	private static Logger logger = LoggerUtil.getAdaptorInfraServerLogger(XPGExchangeProcessingSelector.class); //$NON-NLS-1$

	//
	// Class attribute
	// ********************************************************************************************************************
	private Context mContext = null;
	private int mLogLevel = 0;
	
	//
	// Constructors
	// ********************************************************************************************************************
	public XPGExchangeProcessingSelector() {

		// Set logging level to 0 ...
	}
	
	/**
	 * With a non-null context the handler also gets Context, LogLevel, Info and JobId. The
	 * no-argument constructor leaves the context null, so those are skipped.
	 */
	public XPGExchangeProcessingSelector (Context inContext, int inLogLevel) {
		
		super();
		
		this.mContext = inContext;
		this.mLogLevel = inLogLevel;
	}
	
	/**
	 * Export method use to process exchange export instruction from inProperties object. Instruction are first load and
	 * they are store in a Hash map. The real java interface IXPGProcessor to do export is detect (xxxProductExporter)
	 * according to ExchangeType property. An instance of xxxProductExporter is created and included instructions hash
	 * map as input argument. Export method of xxxProductExporter is then called to do the real export.
	 * 
	 * @param inProcessProperties is the list of parameters needed for export
	 * 			among them :
	 * 			"ExchangeType" is typically "PRODUCTMirror"
	 * 			FileServerCodePlaceHolderId & FileServerPlaceHolderId
	 * 			DataFileName 
	 * 			AttachmentsFileName
	 * 			TargetSiteIds, SourceObjectsIdentifiers to identify the objects to be exported
	 * @return By default, the method return a result fail. If the export worked normally, modify the return to result ok.  
	 * 			Returned result contains information about the export in getMessage method. 
	 * 		
	 */
	public XPGExchangeProcessingResult exchangeExport(Properties inProcessProperties) {
		
		return exchangeCommon(inProcessProperties, "export");
	}

	/**
	 * Import method use to process exchange import instruction from inProperties object. Instruction are first load and
	 * they are store in a Hash map. The real java interface IXPGProcessor to do import is detect (xxxProductImporter)
	 * according to ExchangeType property. An instance of xxxProductImporter is created and included instructions hash
	 * map as input argument. Import method of xxxProductImporter is then called to do the real export.
	 * 
	 * @param inProcessProperties is the list of parameters needed for export
	 * 			among them :
	 * 			"ExchangeType" is typically "PRODUCTMirror"
	 * 			FileServerCodePlaceHolderId & FileServerPlaceHolderId
	 * 			DataFileName 
	 * 			AttachmentsFileName
	 * 			TargetSiteIds, SourceObjectsIdentifiers to identify the objects to be exported
	 * @return By default, the method return a result fail. If the export worked normally, modify the return to result ok.  
	 * 			Returned result contains information about the export in getMessage method. 
	 * 		
	 * @throws Exception
	 */
	public XPGExchangeProcessingResult exchangeImport(Properties inProcessProperties) throws Exception {

		return exchangeCommon(inProcessProperties, "import");
	}

	/**
	 * Common processing of export and import: builds the handler argument map and invokes the handler.
	 * 
	 * @param inProcessProperties processing properties
	 * @param aDirection "export" or "import"
	 * @return the handler result, or a failed result if processing could not be done
	 */
	public XPGExchangeProcessingResult exchangeCommon( Properties inProcessProperties, String aDirection) {

		// Returned as is whenever a step below throws, so every failure ends as FAIL with the
		// message set in the catch block.
		XPGExchangeProcessingResult anExchangeResult = new XPGExchangeProcessingResult(XPGExchangeProcessingResult.RESULT_FAIL);
		
        // A hash map to store instructions uses for export / import
        Map lv_HdlArgMap = new HashMap();
        
        logger.info(" {} started ...",aDirection); 

		// A null properties object makes putAll throw NullPointerException inside this try, which
		// gives a FAIL result. The properties are copied first so the handler arguments added
		// below override same-named properties.
		try {
			// Load into Instructions map all properties
			lv_HdlArgMap.putAll(inProcessProperties);
			if ((logger.isDebugEnabled()) && (inProcessProperties != null)) { 
 				logger.debug("Processing properties are: "); 
 
 				Enumeration lv_TmpEnum = inProcessProperties.propertyNames(); 
 
 				while (lv_TmpEnum.hasMoreElements()) { 
 					String aKey = (String) lv_TmpEnum.nextElement(); 
 					String aValue = inProcessProperties.getProperty(aKey); 
 					logger.debug("[ {} ] =[ {} ]", aKey, aValue);
 				} 
 			} 
			logger.debug(" Added all input processing properties to handler argument map");

			// Check ExchangeType is PRODUCTMirror as for the moment nothing else is supported
			String lv_ExchangeType = inProcessProperties.getProperty("ExchangeType"); //$NON-NLS-1$
			// An empty ExchangeType is rejected the same as a missing one.
			if ((lv_ExchangeType == null) || ("".compareTo(lv_ExchangeType) == 0)) { //$NON-NLS-1$
				throw new Exception("No ExchangeType parameter found"); //$NON-NLS-1$
			}
			
			logger.debug("Exchange type is [ {} ] ", lv_ExchangeType); 
			
			logger.debug("Selecting handler class name ..."); 
			String aHdlClassName = ""; 

			// PRODUCTMirror
			if (lv_ExchangeType.compareTo("PRODUCTMirror") == 0) { 
				// Only PRODUCTMirror maps to a handler class; any other type fails the exchange.
				aHdlClassName = PRODUCT_EXCHANGE_HANDLER_CLASSNAME;
			} else {
				throw new Exception("ExchangeType: [" + lv_ExchangeType+ "] not supported");
			}
			logger.debug("Handler class name is: [ {} ]",aHdlClassName);

			logger.debug("Preparing other handler arguments ..."); 

			// Obligatoires
			addHandlerArg(lv_HdlArgMap, EVENT_NAME, lv_ExchangeType); 
			// EventShadowDir and, further down, EventId both take the FileServerPlaceHolderId
			// value.
			checkProcessingProperty(inProcessProperties, "FileServerPlaceHolderId", lv_HdlArgMap, EVENT_SHADOW_DIR, true); 
			// False only checks that the property is present; its value already reached the map
			// through putAll.
			checkProcessingProperty(inProcessProperties, "DataFileName", lv_HdlArgMap, "DataFileName", false);  
			if ("export".compareTo(aDirection) == 0) { 
 
				checkProcessingProperty(inProcessProperties, "TargetSiteIds", lv_HdlArgMap, "TargetSiteIds", false); 
				checkProcessingProperty(inProcessProperties, "AttachmentsFileName", lv_HdlArgMap, "AttachmentsFileName", false);  
				checkProcessingProperty(inProcessProperties, "SourceObjectsIdentifiers", lv_HdlArgMap, "SourceObjectsIdentifiers", false);
 
			} else {
				// Import requires SourceSiteId. Export instead requires TargetSiteIds,
				// AttachmentsFileName and SourceObjectsIdentifiers.
				checkProcessingProperty(inProcessProperties, "SourceSiteId", lv_HdlArgMap, "SourceSiteId", false);
				
			} 
			checkProcessingProperty(inProcessProperties, "FileServerPlaceHolderId", lv_HdlArgMap, EVENT_ID, true);  
			addHandlerArg(lv_HdlArgMap, HAS_BULK_DATA, "true");  
			addHandlerArg(lv_HdlArgMap, HAS_META_DATA, "true");  
			if ("export".compareTo(aDirection) == 0) { 
				addHandlerArg(lv_HdlArgMap, EVENT_STATE, LOCAL_PROCESSING); 
			} else { 
				addHandlerArg(lv_HdlArgMap, EVENT_STATE, REMOTE_PROCESSING); 
				// Overwrites any AttachmentsFileName copied from the properties, so an import
				// handler always sees NoAttachmentsFile.
				addHandlerArg(lv_HdlArgMap, "AttachmentsFileName", NO_ATTACHMENTS_FILE); 
			} 
 
			// Arguments used by jobs
			if (mContext != null) {   
				// Info and JobId are mandatory only when a context is set.
				checkProcessingProperty(inProcessProperties, "Info", lv_HdlArgMap, "Info", false);  
				checkProcessingProperty(inProcessProperties, "JobId", lv_HdlArgMap, "JobId", false);  

				addHandlerArg(lv_HdlArgMap, "Context", mContext);  
				// Passed as a string, e.g. log level 2 gives "2".
				addHandlerArg(lv_HdlArgMap, "LogLevel", Integer.toString(mLogLevel)); 
			} 
 
			logger.debug("Load handler class ..."); //$NON-NLS-1$
			// The class must be on the classpath, have a public no-argument constructor and
			// implement IXPGExchangeProcessingHandler. Otherwise the reflective calls throw and
			// the exchange fails.
			Class aHdlClass = Class.forName(aHdlClassName);

			logger.debug("Create instance of handler class ..."); //$NON-NLS-1$
			IXPGExchangeProcessingHandler 
			lv_IXPGProcessor = (IXPGExchangeProcessingHandler) aHdlClass.newInstance(); 

			logger.info("Invoking handler ..."); //$NON-NLS-1$
			anExchangeResult = lv_IXPGProcessor.processExchange(lv_HdlArgMap); 

		} catch (Exception exp) {
			// Only the message is set; the result code stays FAIL.
			anExchangeResult.setMessage("Cannot do " + aDirection + " ... :[ "+ exp.getMessage() + "]");

			// Log exception
			StackTraceElement[] stack = exp.getStackTrace();
			for (StackTraceElement stackTraceElement : stack) {
				logger.error(stackTraceElement.toString());
			}

		} 

		logger.info("  {} ended with result [ {} ]",aDirection, anExchangeResult.getFriendlyName());
		return anExchangeResult;
	}
	
    /** 
     * @param inHandlerArgMap 
     * @param inArgKey 
     * @param inArgValue 
     */ 
    private void addHandlerArg(Map inHandlerArgMap, String inArgKey,  Object inArgValue) { 
    	
        // A later call with the same key overwrites the earlier value.
        inHandlerArgMap.put(inArgKey, inArgValue); 
 
        logger.debug(" Added argument: [ {} ] = [ {} ]", inArgKey, inArgValue);
    } 
 
    /**
     * Checks that a processing property is present and, if requested, adds it to the handler argument map.
     * 
     * @param inProcessProperties
     * @param inPropertyName
     * @param inHandlerArgMap
     * @param inHandlerPropName
     * @param inDefaultValue true to add the property value to the handler argument map
     * @throws Exception
     */
    private void checkProcessingProperty(Properties inProcessProperties, String inPropertyName, Map inHandlerArgMap, String inHandlerPropName, 
    									boolean inDefaultValue) throws Exception { 

        // getProperty also searches the Properties defaults. Only null is rejected; an empty
        // string counts as present.
        String value = inProcessProperties.getProperty(inPropertyName); 

        if (null == value) {
			throw new Exception("Mandatory processing property ["+inPropertyName+"] not found."); //$NON-NLS-1$
		}		
        
        // The flag decides whether the value is copied under inHandlerPropName, not whether the
        // property is required: a missing property always throws.
        if (inDefaultValue) {
            addHandlerArg(inHandlerArgMap, inHandlerPropName, value); 
        }
    } 
}
