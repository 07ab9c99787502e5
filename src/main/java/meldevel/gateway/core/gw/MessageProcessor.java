/*
 * Handler that maps a request map to a response map within a context.
 */
package meldevel.gateway.core.gw;

import java.util.Map;

import meldevel.gateway.core.log.MessageContext;

public interface MessageProcessor {
	Map process(MessageContext ctx, Map mpRequest) throws Exception;
}
