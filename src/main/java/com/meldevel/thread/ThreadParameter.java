/*
 * Immutable parameter description holding a name, default, type code and size; Gateway.start
 * applies the default only when the name is unset.
 */
package com.meldevel.thread;

public class ThreadParameter {
	public final String mstrName;
	public final String mstrDefaultValue;
	public final int miType;
	public final String mstrSize;

	public ThreadParameter(String strName, String strDefaultValue, int iType, String strSize) {
		mstrName = strName;
		mstrDefaultValue = strDefaultValue;
		miType = iType;
		mstrSize = strSize;
	}
}
