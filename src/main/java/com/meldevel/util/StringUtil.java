/*
 * Returns the value's toString, or the given default when the value is null.
 */
package com.meldevel.util;

public class StringUtil {
	public static String nvl(Object value, String strDefault) {
		return value == null ? strDefault : value.toString();
	}
}
