/*
 * Checked exception that carries only a message, such as an invalid port.
 */
package com.meldevel.util;

public class AppException extends Exception {
	public AppException(String strMessage) {
		super(strMessage);
	}
}
