/*
 * Builds a lookup from Translate.* properties, where each key without the prefix maps to its
 * comma-separated value list.
 */
package meldevel.gateway.core.gw;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class TranslateTable {
	private final Map<String, String[]> mmpSource = new LinkedHashMap<>();

	public TranslateTable(Properties prt) {
		for (String strKey : prt.stringPropertyNames()) {
			if (strKey.startsWith("Translate.")) {
				// The 10 characters cut are "Translate.", so "Translate.a = x , y" gives key a
				// with [x, y]; key order follows stringPropertyNames iteration, not the file.
				mmpSource.put(strKey.substring(10), prt.getProperty(strKey).trim().split("\\s*,\\s*"));
			}
		}
	}

	public Set<String> keyDestSet() {
		return mmpSource.keySet();
	}

	public String[] getKeySource(String strDest) {
		return mmpSource.get(strDest);
	}
}
