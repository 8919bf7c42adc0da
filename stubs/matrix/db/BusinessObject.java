package matrix.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain stand-in for the PLM server's business object: objects and their attributes live in one
 * in-memory store of the process, keyed by object id.
 */
public class BusinessObject {

	private static Logger logger = LoggerFactory.getLogger(BusinessObject.class);

	protected static final Map<String, Map<String, String>> sStore = new ConcurrentHashMap<String, Map<String, String>>();

	protected String mId;

	public BusinessObject(String iId) {
		mId = iId;
	}

	public void setAttributeValue(Context iContext, String iName, String iValue) throws Exception {
		Map<String, String> lAttributes = sStore.get(String.valueOf(mId));
		if (lAttributes == null) {
			throw new Exception("Business object [" + mId + "] does not exist");
		}
		lAttributes.put(iName, iValue);
		logger.info("Business object [ {} ]: [ {} ] = [ {} ]", mId, iName, iValue);
	}

	public String getAttributeValue(Context iContext, String iName) {
		Map<String, String> lAttributes = sStore.get(String.valueOf(mId));
		return lAttributes == null ? null : lAttributes.get(iName);
	}

	public boolean exists(Context iContext) {
		return sStore.containsKey(String.valueOf(mId));
	}
}
