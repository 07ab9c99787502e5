/*
 * Writes one info line per request to the logger named meldevel.gateway.transaction, taking its
 * fields from a MessageContext.
 */
package meldevel.gateway.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionLog {
	private final Logger log = LoggerFactory.getLogger("meldevel.gateway.transaction");

	public void attachLogRecord(MessageContext record) {
		// Unset properties print as empty text, while an unset ISDN prints as null.
		log.info("request={} gateway={} session={} address={} command={} command_id={} isdn={} status={}",
				record.getPropertyNvl("$REQUEST_ID", ""), record.getPropertyNvl("$GW_ID", ""),
				record.getPropertyNvl("$SESSION_ID", ""), record.getPropertyNvl("$IPADDRESS", ""),
				record.getPropertyNvl("$COMMAND", ""), record.getPropertyNvl("$COMMAND_ID", ""), record.mstrIsdn,
				record.mstrStatus);
	}
}
