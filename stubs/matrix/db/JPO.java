package matrix.db;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Plain stand-in for the PLM server's JPO argument packing: a map travels as key, value, key,
 * value... strings.
 */
public class JPO {

	public static String[] packArgs(Map iMap) {
		String[] lArgs = new String[iMap.size() * 2];
		int i = 0;
		for (Iterator it = iMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry lEntry = (Map.Entry) it.next();
			lArgs[i++] = String.valueOf(lEntry.getKey());
			lArgs[i++] = String.valueOf(lEntry.getValue());
		}
		return lArgs;
	}

	public static Object unpackArgs(String[] iArgs) {
		Map<String, String> lMap = new HashMap<String, String>();
		for (int i = 0; i + 1 < iArgs.length; i += 2) {
			lMap.put(iArgs[i], iArgs[i + 1]);
		}
		return lMap;
	}
}
