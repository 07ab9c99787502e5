/*
 * Event sink that only logs each event ID and its source at info level.
 */
package meldevel.gateway.core.gw;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayEvent {
	private final Logger log = LoggerFactory.getLogger(GatewayEvent.class);

	public void fireGatewayEvent(int iEventID, Object source) {
		log.info("Gateway event {}: {}", iEventID, source);
	}
}
