/*
 * Base message type that writes itself to a stream and builds responses from value maps.
 */
package meldevel.gateway.core.message;

import java.io.OutputStream;
import java.util.Map;

public abstract class GatewayMessage {
	public abstract void store(OutputStream out) throws Exception;

	public abstract GatewayMessage createResponse(Map mpValue);
}
