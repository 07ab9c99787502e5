/*
 * Serves one logged-in RTEC client session over the servlet gateway. It keeps the client address
 * the receptionist recorded at login. processMessage reads the $COMMAND property, runs the
 * inherited gateway and user command checks, normalises the cp_request.user_id field into an ISDN
 * and attaches the context with the message timeout. handleException turns a failure into an error
 * reply. getMappedValues copies request fields to destination keys through a TranslateTable.
 */
package meldevel.gateway.core.cmp.gw_rtec;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.TranslateTable;
import meldevel.gateway.core.gw.servlet.ServletMessageChannel;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;

public class RTECMessageChannel extends ServletMessageChannel {

	/**
	 * Address recorded at login; the receptionist compares it with each later request's remote
	 * address and rejects a mismatch with "Invalid context".
	 */
	private String mstrClientAddr;

	public RTECMessageChannel() {
		super();
	}

	public RTECMessageChannel(Gateway gateway) throws Exception {
		super(gateway);
	}

	public RTECMessageChannel(Gateway gateway, Servlet servlet) throws Exception {
		super(gateway, servlet);
	}

	public void setClientAddr(String strClientAddr) {
		mstrClientAddr = strClientAddr;
	}

	public String getClientAddress() {
		return mstrClientAddr;
	}

	public String getProtocolName() {
		return "GW_RTEC";
	}

	/**
	 * Marks the record failed (status "1") and sets an error reply carrying the request's command
	 * and the decoded exception; with a null record nothing is set.
	 */
	public void handleException(MessageContext record, Exception ex) {
		if (record != null) {
			record.setStatus("1");
			Map mp = new HashMap<>();
			mp.put("command", record.getPropertyNvl("$COMMAND", ""));
			mp.put("error", decodeException(ex));
			RTECMessage res = RTECReceptionist.createReponseMessage(mp);
			record.setClientResponse(res);
		}
	}

	public boolean isOpen() {
		return true;
	}

	public void run() {

	}

	public void sendMessage(MessageContext ctx, GatewayMessage message) {

	}

	protected void processMessage(MessageContext msgContext, GatewayMessage gatewayMessage) throws Exception {
		RTECMessage msgRequest = (RTECMessage) msgContext.getRequest();

		String strCommand = msgContext.getPropertyNvl("$COMMAND",
				"");

		checkGatewayCommand(strCommand);
		checkUserCommand(strCommand);
		String strIsdn = msgRequest.getValue("cp_request.user_id");
		strIsdn = GWUtil.correctISDN(strIsdn);
		msgContext.setIsdn(strIsdn);

		attachMessage(msgContext, getMessageTimeout(), true);
	}

	/**
	 * For each destination key, takes the value of the first source key, in table order, whose
	 * value is non-null, then stops; destinations with no value are left out. E.g. sources [a, b]
	 * with a null and b "x" map the destination to "x".
	 */
	public Map getMappedValues(GatewayMessage gatewayMessage, TranslateTable table) {
		if (!(gatewayMessage instanceof RTECMessage)) {
			throw new RuntimeException("Message no compatiable with RTECMessage");
		}
		RTECMessage msg = (RTECMessage) gatewayMessage;
		HashMap mapReturn = new HashMap();
		for (String strDestKey : table.keyDestSet()) {
			for (String strKey : table.getKeySource(strDestKey)) {
				String val = msg.getValue(strKey);
				if (val != null) {
					mapReturn.put(strDestKey, val);
					break;
				}
			}

		}

		return mapReturn;
	}

	public void startReceiptMessage() throws Exception {
		super.startReceiptMessage();
	}

	public void stopReceiptMessage() {
		super.stopReceiptMessage();
	}
}
