package com.ds.enovia.XPG.Adaptor.ProcessingServices;

import com.ds.enovia.XPG.Adaptor.Util.DCodec;
import com.ds.enovia.XPG.AdaptorInfra.Util.LoggerUtil;
import com.ds.enovia.XPG.AdaptorInfra.Util.XPGAdaptorInfraConfigLoader;
import com.matrixone.apps.domain.Job;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MailUtil;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.StringList;

import org.slf4j.Logger;

/**
 * Runs an export or import through a background job on the XPGExchangeJob JPO and polls until the
 * job ends. Each exchange shuts the context down before returning.
 */
public class XPGExchangeProcessingSupervisor {

	//
	// Private definitions
	// ********************************************************************************************************************
	// JPO
	private static final String EXCHANGE_JOB_JPO_NAME = "XPGExchangeJob"; //$NON-NLS-1$

	// Method names
	private static final String EXCHANGE_JOB_JPO_EXPORT_METHOD_NAME = "exchangeExport"; //$NON-NLS-1$
	private static final String EXCHANGE_JOB_JPO_IMPORT_METHOD_NAME = "exchangeImport"; //$NON-NLS-1$

	// Some attributes
	private static final String ATTRIBUTE_COMPLETION_STATUS = "attribute_CompletionStatus"; //$NON-NLS-1$

	// Mail related information
	private static final String JOB_NOTIFICATION_SUBJECT = "emxFramework.JobNotification.Subject";  //$NON-NLS-1$
	private static final String JOB_NOTIFICATION_BODY = "emxFramework.JobNotification.Body";  //$NON-NLS-1$

	//
	// Class logger
	// ********************************************************************************************************************
	private static Logger logger = LoggerUtil.getAdaptorInfraServerLogger(XPGExchangeProcessingSupervisor.class); 
	
	//	Pour EMXFrameworkStringResource & EMXFramework Property File
	//	Framework.Searchdefinition....
	//	Framework.Properties.Name
	//	Framework.Relationship.Name
	private static final String FRAMEWORK_SUITE  = "Framework"; //$NON-NLS-1$
	
	//
	// Class attributes
	// ********************************************************************************************************************
	private Context mContext = null;
	/**
	 * Milliseconds passed to Thread.sleep between job status polls. It is read from
	 * WaitForJobInterval at construction.
	 */
	private long mWaitforJobInterval = 0;

	/**
	 * Constructor
	 * 
	 * @throws Exception
	 */
	public XPGExchangeProcessingSupervisor() throws Exception {

		try {
			logger.debug("Enter constructor()");

			// Check over env var is in place if we are running from ODT 
			if (((System.getenv("ADL_ODT_TMP") == null) || ("".equals(System.getenv("ADL_ODT_TMP"))))) {
				// ADL_ODT_TMP unset or empty selects a local connection with the user and encoded
				// password from the adaptor configuration. Otherwise server, user and password all
				// come from the ODT environment variables.
				mContext = new Context("localhost"); //$NON-NLS-1$

				XPGAdaptorInfraConfigLoader anInfraLoader = XPGAdaptorInfraConfigLoader.getInstance();

				String lv_EnvCtxUser = anInfraLoader.getProperty("LoginUserId"); //$NON-NLS-1$
				logger.debug("User: [ {} ]", lv_EnvCtxUser);
				mContext.setUser(lv_EnvCtxUser);

				// Decode password
				String lv_EnvCtxEncodedPwd = anInfraLoader.getProperty("LoginUserPassword"); //$NON-NLS-1$
				logger.debug("Password: [ ***** ]");

				DCodec aCodec = new DCodec();
				// The configured password is held encoded and must be decoded before it is set on
				// the context.
				String lv_EnvCtxPwd = aCodec.decode(lv_EnvCtxEncodedPwd);

				mContext.setPassword(lv_EnvCtxPwd);

			} else {
				String lv_ODTEnoviaServer = System.getenv("ODTEnoviaServer"); //$NON-NLS-1$ 
				logger.info("ODTEnoviaServer is:  {} ", lv_ODTEnoviaServer); //  $NON-NLS-1$
 
				mContext = new Context("http://"+lv_ODTEnoviaServer+"/ematrix"); //$NON-NLS-1$ //$NON-NLS-2$ 

				String lv_ODTEnoviaUser = System.getenv("ODTEnoviaUser"); //$NON-NLS-1$
				logger.info("ODTEnoviaUser is:  {} ", lv_ODTEnoviaUser); //  $NON-NLS-1$
				
				mContext.setUser(lv_ODTEnoviaUser); 
			
				String lv_ODTEnoviaPwd = System.getenv("ODTEnoviaPasswd"); //$NON-NLS-1$
				logger.info("ODTEnoviaPasswd is: ***** "); //   $NON-NLS-1$

				mContext.setPassword(lv_ODTEnoviaPwd);
			}

			String lv_WaitforJobIntervalStr = XPGAdaptorInfraConfigLoader.getInstance().getProperty("WaitForJobInterval"); //$NON-NLS-1$
			logger.debug("WaitforJobInterval: ["+lv_WaitforJobIntervalStr+"]");
			// A missing or non-numeric value throws here and the constructor fails, so every
			// supervisor has a parsed interval.
			mWaitforJobInterval = Long.parseLong(lv_WaitforJobIntervalStr);


		} catch (NegativeArraySizeException exp) {
			// A NegativeArraySizeException from anywhere in this block is reported as an unencoded
			// password.
			throw new Exception("Enovia password does'nt seem to be encoded. Please encode the password");

		}catch(Exception exp) {
			// Log exception
			StackTraceElement[] stack = exp.getStackTrace();
			for (StackTraceElement stackTraceElement : stack) {
				logger.error(stackTraceElement.toString());
			}
			// Transmit execption to caller
 			throw new Exception("Exception in XPGExchangeProcessingSupervisor constructor. Check connexion to Enovia.");
		}
	}


	/**
	 * Export method use to process exchange export instructions from inProperties object. 
	 * Instructions for the Enovia job running on TransferPlace to do the real export via xxProductExporter java class 
	 * are checked.
	 * Then the properties are set into an argument array temp used to invoke Enovia job
	 * call exchangeCommom method for common processing of between export and import.
	 * 
	 * @param inProcessProperties is the list of parameters needed by Enovia job to do export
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
	public XPGExchangeProcessingResult exchangeExport(Properties inProcessProperties) throws Exception {

		XPGExchangeProcessingResult anExchangeResult = new XPGExchangeProcessingResult(XPGExchangeProcessingResult.RESULT_FAIL);

		logger.info("Export started ...");

		try {
			logger.debug("Prepare JPO arguments from processing properties ...");

			// Obligatoires
			logger.debug("Check mandatory properties from processing properties ..."); //$NON-NLS-1$
			// Checks presence only; the values reach the job through the argument array built
			// below.
			checkProcessingProperty(inProcessProperties, "ExchangeType"); //$NON-NLS-1$
			checkProcessingProperty(inProcessProperties, "TargetSiteIds"); //$NON-NLS-1$
			checkProcessingProperty(inProcessProperties, "FileServerPlaceHolderId"); //$NON-NLS-1$
			checkProcessingProperty(inProcessProperties, "DataFileName"); //$NON-NLS-1$
			checkProcessingProperty(inProcessProperties, "AttachmentsFileName"); //$NON-NLS-1$
			checkProcessingProperty(inProcessProperties, "SourceObjectsIdentifiers"); //$NON-NLS-1$

			// Info is mandatory here for every export, unlike in the selector, where it is checked
			// only when a context is set.
			checkProcessingProperty(inProcessProperties, "Info"); //$NON-NLS-1$

			// Flattened as alternating key and value: {ExchangeType=PRODUCTMirror, Info=x} gives
			// four entries such as [ExchangeType, PRODUCTMirror, Info, x]. Pair order follows the
			// Properties enumeration and is not fixed.
			String[] lv_ArgArray = new String[inProcessProperties.size() * 2];
			Enumeration lv_EnumProperties = inProcessProperties.propertyNames();
			int i = 0;

			while (lv_EnumProperties.hasMoreElements()) {
				String lv_PptyKey = (String) lv_EnumProperties.nextElement();

				logger.debug("Added index: [" + i + "]; key:[" + lv_PptyKey + "]");
				lv_ArgArray[i++] = lv_PptyKey;

				String lv_PptyValue = inProcessProperties.getProperty(lv_PptyKey);
				logger.debug("Added index: [" + i + "]; value:[" + lv_PptyValue + "]");
				lv_ArgArray[i++] = lv_PptyValue;
			}

			// Every property is passed, not only the checked ones, so extra properties reach the
			// job unchanged.
			anExchangeResult = exchangeCommon(lv_ArgArray, "export");

		} catch (Exception exp) {
			// exchangeCommon catches its own exceptions, so this handles failures from the checks
			// and the array building; the result stays FAIL.
			anExchangeResult.setMessage("Cannot do export ... :[ " + exp.getMessage() + "]");

			// Log exception
			StackTraceElement[] stack = exp.getStackTrace();
			for (StackTraceElement stackTraceElement : stack) {
				logger.error(stackTraceElement.toString());
			}
		}

		logger.info("Export ended with result [ {} ]", anExchangeResult.getFriendlyName());
		return anExchangeResult;
	}

	/**
	 * Import method use to process exchange import instructions from inProperties object. 
	 * import instructions See inProperties object. Instructions for the Enovia job running on TransferPlace to do the real import via xxProductImporter java class 
	 * are checked.
	 * Then the properties are set into an argument array temp used to invoke Enovia job.
	 * Call exchangeCommom method for common processing of between export and import.
	 * 
	 * 
	 * @param inProcessProperties is the list of parameters needed for import
	 * 			among them :
	 * 			"ExchangeType" is typically "PRODUCTMirror"
	 * 			FileServerCodePlaceHolderId & FileServerPlaceHolderId
	 * 			DataFileName
	 * 			AttachmentsFileName
	 * 			TargetSiteIds, SourceObjectsIdentifiers to identify the objects to be exported
	 * 
	 * @return By default, the method return a result fail. If the import worked normally, modify the return to result ok.  
	 * 			Returned result contains information about the import in getMessage method. 
	 * 		
	 * @throws Exception
	 */
	public XPGExchangeProcessingResult exchangeImport(Properties inProcessProperties) throws Exception {

		XPGExchangeProcessingResult anExchangeResult = new XPGExchangeProcessingResult(XPGExchangeProcessingResult.RESULT_FAIL);

		logger.info("Import started ...");
		try {
			logger.debug("Prepare JPO arguments from processing properties ..."); //$NON-NLS-1$

			// Obligatoires
			logger.debug("Check mandatory properties from processing properties ...");
			checkProcessingProperty(inProcessProperties, "ExchangeType");
			// Import needs SourceSiteId instead of export's TargetSiteIds, AttachmentsFileName and
			// SourceObjectsIdentifiers.
			checkProcessingProperty(inProcessProperties, "SourceSiteId"); //$NON-NLS-1$
			checkProcessingProperty(inProcessProperties, "FileServerPlaceHolderId"); //$NON-NLS-1$
			checkProcessingProperty(inProcessProperties, "DataFileName");  //$NON-NLS-1$

			checkProcessingProperty(inProcessProperties, "Info"); //$NON-NLS-1$

			// Same key and value flattening as exchangeExport, e.g. 5 properties give 10 entries.
			String[] lv_ArgArray = new String[inProcessProperties.size() * 2];
			Enumeration lv_EnumProperties = inProcessProperties.propertyNames();
			int i = 0;

			while (lv_EnumProperties.hasMoreElements()) {
				String lv_PptyKey = (String) lv_EnumProperties.nextElement();
				logger.debug("Added index: [ {} ] ; key : [ {} ]",i, lv_PptyKey);
				lv_ArgArray[i++] = lv_PptyKey;

				String lv_PptyValue = inProcessProperties.getProperty(lv_PptyKey);
				logger.debug("Added index: [ {} ]; value : [ {} ]",i, lv_PptyValue);
				lv_ArgArray[i++] = lv_PptyValue;
			}

			anExchangeResult = exchangeCommon(lv_ArgArray, "import");

		} catch (Exception exp) {
			anExchangeResult.setMessage("Cannot do import ... :[ " + exp.getMessage() + "]");

			// Log exception
			StackTraceElement[] stack = exp.getStackTrace();
			for (StackTraceElement stackTraceElement : stack) {
				logger.error(stackTraceElement.toString());
			}
		}

		logger.info("Import ended with result [ {} ]", anExchangeResult.getFriendlyName());
		return anExchangeResult;
	}

	/**
	 * Common processing for do Enovia job export or import
	 * 
	 * @param inJpoArgs
	 * 			arguments table to use during export or import execution
	 * @param inDirection
	 * 			export or import
	 * 
	 * @return By default, the method return a result fail. If the import / export  worked normally, modify the return to result ok.  
	 * 			Returned result contains information about the import / export in getMessage method. 
	 * 		
	 * @throws Exception
	 */
	private XPGExchangeProcessingResult exchangeCommon(String[] inJpoArgs, String inDirection) throws Exception {

		XPGExchangeProcessingResult anExchangeResult = new XPGExchangeProcessingResult(XPGExchangeProcessingResult.RESULT_FAIL);

		Job                 lv_Job = null;
		String              op = "", lv_JobName = ""; //$NON-NLS-1$ //$NON-NLS-2$

		try {

			logger.debug("Preparing BackgroundJob object ..."); //$NON-NLS-1$

			// Create Applicatives jobs
			logger.debug("Create Job applicative object for  {} ...",inDirection);

			// Any direction other than "import" runs the export method.
			if ("import".compareTo(inDirection) == 0) {
				op = EXCHANGE_JOB_JPO_IMPORT_METHOD_NAME;
			} else {
				op = EXCHANGE_JOB_JPO_EXPORT_METHOD_NAME;
			}

			// Declare Enovia Job applicative object. This is a kind of proxy to real Enovia Job
			lv_Job = new Job(EXCHANGE_JOB_JPO_NAME, op, inJpoArgs, false);

				// The context is shut down at the end of every call, so each exchange reconnects
				// here.
				if(!mContext.isConnected()) {
					logger.debug("Connecting to Enovia ..."); 
					mContext.connect(); 
					logger.debug("Connection done."); 
				} 

				// Check over env var is in place if we are running from ODT 
				if (((System.getenv("ADL_ODT_TMP") != null) && (!"".equals(System.getenv("ADL_ODT_TMP"))))) {
					// In the ODT case the job is only created, never submitted. The JPO runs in
					// this thread instead, and the polling below sees the status it leaves.
					logger.debug("Creating BackgroundJob object ...");

					lv_Job.create(mContext);
					lv_JobName = lv_Job.getName();
					logger.info("BackgroundJob object created: [" + lv_JobName + "]");

					// Also run it's main method
					// single stack execution
					// However result strings list is lost ...
					logger.debug("Load JPO class ...");
					Class lv_JpoClass = Class.forName(EXCHANGE_JOB_JPO_NAME+"_mxJPO"); 

					logger.debug("Get constructor of JPO class ...");
					Constructor lv_Constructor = lv_JpoClass.getConstructor(new Class[] { matrix.db.Context.class, String[].class });

					logger.debug("Create instance of JPO class ...");
					HashMap inputMap = new HashMap();
					String lv_ObjectId = lv_Job.getId(mContext);
					// The JPO constructor gets the packed map holding the job id. The exchange
					// method gets the original key and value arguments.
					inputMap.put("Job ID", lv_ObjectId);
					String [] lv_TabInputMap = JPO.packArgs(inputMap); 
					Object lv_Instance = lv_Constructor.newInstance(new Object[] { mContext, lv_TabInputMap });

					logger.debug("Get method of JPO class ...");
					Method method = lv_JpoClass.getMethod(op, new Class[] { matrix.db.Context.class, String[].class });

					logger.debug("Call method of JPO class ...");
					method.invoke(lv_Instance,new Object[] { mContext, inJpoArgs });
				}else{
					logger.debug("Creating and submitting BackgroundJob object ...");

					// Here the job runs in the background, so the loop below must wait for it.
					lv_Job.createAndSubmit(mContext); 
					
					lv_JobName = lv_Job.getName();
					logger.info("BackgroundJob object created and submitted: [ {} ]",lv_JobName); 
				}

			// Search attribute name of Completion status on Job object
			String attrCompletionStatusName = PropertyUtil.getSchemaProperty(mContext, ATTRIBUTE_COMPLETION_STATUS);

			// Get completion status attribute value for this BackgroundJob
			String attrCompletionStatusValue = lv_Job.getAttributeValue(mContext, attrCompletionStatusName);

			// Checked once before polling so the loop can call compareTo on the value.
			if (null == attrCompletionStatusValue) {
				throw new Exception("No CompletionStatus attribute found");
			}

			// Real synchronize loop
			// wait for Job execution to be completed
			logger.info("Waiting for BackgroundJob  {} to end ...", lv_JobName);
			// No timeout: polls every mWaitforJobInterval ms until the job is gone or its status
			// is Failed or Succeeded. The status is re-read only after a database sync.
			while (lv_Job.exists(mContext) && 
					!((attrCompletionStatusValue.compareTo("Failed") == 0) || (attrCompletionStatusValue.compareTo("Succeeded") == 0)))  { //$NON-NLS-1$ //$NON-NLS-2$
				logger.debug("Wait for Job  {}  to finish ...",lv_Job.getName());
				// Wait
				Thread.sleep(mWaitforJobInterval);

				// Synchronize object with database
				lv_Job.synchronizeFromDB(mContext);

				// Get completion status attribute value for this Job
				attrCompletionStatusValue = lv_Job.getAttributeValue(mContext, attrCompletionStatusName);

				logger.debug("attrCompletionStatusValue: [ {} ] ",attrCompletionStatusValue);

			}

			logger.info("Job  {}  has finished ", lv_Job.getName());
			// A job that no longer exists leaves the result FAIL with a deletion message.
			if (lv_Job.exists(mContext)) {
				// BackgroundJob still exists

				// Job terminates with an error
				if (attrCompletionStatusValue.compareTo("Failed") == 0) { //$NON-NLS-1$
					// Send mail to job owner
					String dbObjectId = lv_Job.getObjectId();

					StringList objectIdList = new StringList(1);
					objectIdList.addElement(dbObjectId);

					StringList toList = new StringList();
					// The job owner is the only mail recipient, and mail is sent only on Failed;
					// the result stays FAIL.
					String ownerId = lv_Job.getInfo(mContext, "owner");
					toList.add(ownerId);

					// Get locale
					String locale = mContext.getSession().getLanguage(); //$NON-NLS-1$

					// Get mail properties
					String jobSubject = EnoviaResourceBundle.getProperty(mContext, FRAMEWORK_SUITE, JOB_NOTIFICATION_SUBJECT,
							locale);

					String jobBody = EnoviaResourceBundle.getProperty(mContext, FRAMEWORK_SUITE, JOB_NOTIFICATION_BODY, locale);

					// Replace place holder
					jobSubject = MessageUtil.substituteValues(mContext, jobSubject, dbObjectId, locale);

					jobBody = MessageUtil.substituteValues(mContext, jobBody, dbObjectId, locale);

					// Send job notification mail to the job owner.
					MailUtil.sendMessage(mContext, toList, null, null, jobSubject, jobBody, objectIdList);

				} else {
					// Job terminates ok
					anExchangeResult.setOk();
				}

				// Set for both Failed and Succeeded, so a successful result also carries the job's
				// error message.
				anExchangeResult.setMessage(lv_Job.getErrorMessage());

			} else {
				anExchangeResult.setMessage("BackgroundJob has been deleted");
			}
		} catch (Exception exp) {
			anExchangeResult.setMessage("Cannot do " + inDirection  + " ... :[ " + exp.getMessage() + "]");

			// Log exception
			StackTraceElement[] stack = exp.getStackTrace();
			for (StackTraceElement stackTraceElement : stack) {
				logger.error(stackTraceElement.toString());
			}
		} 

		// Runs after success and failure alike, ending the session used for this exchange.
		if (mContext.isConnected()) {
			mContext.shutdown();
		}

		return anExchangeResult;
	}

	/**
	 * Only null is rejected; an empty value passes.
	 */
	private void checkProcessingProperty(Properties inProcessProperties, String inPropertyName) throws Exception {

		String value = inProcessProperties.getProperty(inPropertyName); //$NON-NLS-1$

		if (null == value) {
			throw new Exception("Mandatory processing property ["+inPropertyName+"] not found."); //$NON-NLS-1$
		}		
	}
}
