/*
 * Normalizes subscriber numbers and extracts root-cause messages.
 */
package meldevel.gateway.commons;

public class GWUtil {
	public static String correctISDN(String strIsdn) {
		if (strIsdn == null) {
			return null;
		}
		// Keeps digits only, then drops one leading prefix, so "+84 912 345" and "0912 345" both
		// become "912345".
		return strIsdn.replaceAll("\\D", "").replaceFirst("^(00)?(84|0)?", "");
	}

	public static String decodeException(Throwable ex) {
		// Uses the innermost cause, and its class name stands in when it has no message.
		while (ex.getCause() != null) {
			ex = ex.getCause();
		}
		return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
	}
}
