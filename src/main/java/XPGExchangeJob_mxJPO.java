import com.ds.enovia.XPG.Adaptor.ProcessingServices.XPGExchangeProcessingResult;
import com.ds.enovia.XPG.Adaptor.ProcessingServices.XPGExchangeProcessingSelector;
import com.ds.enovia.XPG.Adaptor.Util.XPGAdaptorConstants;
import com.ds.enovia.XPG.AdaptorInfra.Util.LoggerUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.Map;
import java.util.Properties;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.JPO;

import org.slf4j.Logger;

/**
 * JPO run by the background jobs of XPGExchangeProcessingSupervisor. It runs the exchange through
 * XPGExchangeProcessingSelector and leaves the result on the job object: the message, then the
 * completion status, which the supervisor polls.
 */
public class XPGExchangeJob_mxJPO {

	private static Logger logger = LoggerUtil.getAdaptorInfraServerLogger(XPGExchangeJob_mxJPO.class);

	private static final String ATTRIBUTE_COMPLETION_STATUS = "attribute_CompletionStatus"; //$NON-NLS-1$
	private static final String ATTRIBUTE_ERROR_MESSAGE = "attribute_ErrorMessage"; //$NON-NLS-1$

	// Id of the job object running this JPO
	private String mJobId = null;

	/**
	 * @param context the job's context
	 * @param args packed map holding "Job ID"
	 */
	public XPGExchangeJob_mxJPO(Context context, String[] args) throws Exception {
		Map lJobArgs = (Map) JPO.unpackArgs(args);
		mJobId = (String) lJobArgs.get("Job ID"); //$NON-NLS-1$
	}

	/**
	 * @param args processing properties as key, value, key, value...
	 * @return 0 if the export succeeded
	 */
	public int exchangeExport(Context context, String[] args) throws Exception {
		return exchange(context, args, XPGAdaptorConstants.EXPORT);
	}

	/**
	 * @param args processing properties as key, value, key, value...
	 * @return 0 if the import succeeded
	 */
	public int exchangeImport(Context context, String[] args) throws Exception {
		return exchange(context, args, XPGAdaptorConstants.IMPORT);
	}

	private int exchange(Context context, String[] args, String aDirection) throws Exception {
		logger.info("Job [ {} ]: {} started", mJobId, aDirection); //$NON-NLS-1$

		// Rebuild the processing properties from the key and value array
		Properties lProcessProperties = new Properties();
		for (int i = 0; i + 1 < args.length; i += 2) {
			lProcessProperties.setProperty(args[i], args[i + 1]);
		}
		lProcessProperties.setProperty(XPGAdaptorConstants.JOB_ID, mJobId);

		String lLogLevel = lProcessProperties.getProperty(XPGAdaptorConstants.LOG_LEVEL);
		int lv_LogLevel = (lLogLevel == null) ? 0 : Integer.parseInt(lLogLevel);

		XPGExchangeProcessingSelector aSelector = new XPGExchangeProcessingSelector(context, lv_LogLevel);
		XPGExchangeProcessingResult anExchangeResult;
		if (XPGAdaptorConstants.IMPORT.equals(aDirection)) {
			anExchangeResult = aSelector.exchangeImport(lProcessProperties);
		} else {
			anExchangeResult = aSelector.exchangeExport(lProcessProperties);
		}

		// The message first: the supervisor reads it once it sees the status
		BusinessObject aJob = new BusinessObject(mJobId);
		aJob.setAttributeValue(context, PropertyUtil.getSchemaProperty(context, ATTRIBUTE_ERROR_MESSAGE), anExchangeResult.getMessage());
		aJob.setAttributeValue(context, PropertyUtil.getSchemaProperty(context, ATTRIBUTE_COMPLETION_STATUS),
				anExchangeResult.isOk() ? XPGAdaptorConstants.JOB_SUCCEEDED : XPGAdaptorConstants.JOB_FAILED);

		logger.info("Job [ {} ]: {} ended with result [ {} ]", mJobId, aDirection, anExchangeResult.getFriendlyName()); //$NON-NLS-1$
		return anExchangeResult.isOk() ? 0 : 1;
	}
}
