/*
 * Logs a throwable with its stack trace at error level under the source's class logger.
 */
package meldevel.gateway.core.excp;

import org.slf4j.LoggerFactory;

public class ExceptionHelper {
	public static void printStackTrace(Object source, Throwable t) {
		LoggerFactory.getLogger(source.getClass()).error(t.toString(), t);
	}
}
