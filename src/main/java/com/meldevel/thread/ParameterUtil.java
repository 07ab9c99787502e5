/*
 * Factory that passes its four arguments unchanged to the ThreadParameter constructor.
 */
package com.meldevel.thread;

public class ParameterUtil {
	public static ThreadParameter createParameter(String strName, String strDefaultValue, int iType, String strSize) {
		return new ThreadParameter(strName, strDefaultValue, iType, strSize);
	}
}
