/*
 * Collects the state of one request: named properties under $-prefixed keys, the request and
 * client response messages, a status, an ISDN and timestamped trace text. TransactionLog reads the
 * properties, status and ISDN to write one record.
 */
package meldevel.gateway.core.log;

import com.meldevel.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.message.GatewayMessage;

public class MessageContext {
	private final Map<String, Object> mmpProperty = new HashMap<>();

	private final StringBuffer msbTrace = new StringBuffer();

	private GatewayMessage mmsgRequest;

	private GatewayMessage mmsgClientResponse;

	/**
	 * Starts at "0" and is read directly by TransactionLog in the same package.
	 */
	String mstrStatus = "0";

	String mstrIsdn;

	public static MessageContext createMessageContext() {
		return new MessageContext();
	}

	public void setProperty(String strName, Object value) {
		mmpProperty.put(strName, value);
	}

	public String getPropertyNvl(String strName, String strDefault) {
		// A missing key and a null value both yield strDefault; other values are rendered with
		// toString.
		return StringUtil.nvl(mmpProperty.get(strName), strDefault);
	}

	public void setCommand(String strCommand) {
		setProperty("$COMMAND", strCommand);
	}

	public void updateCommandID(Gateway gateway) {
		// Call this after setCommand; for command LOGIN it stores the Command.LOGIN parameter, or
		// null if the gateway lacks it.
		setProperty("$COMMAND_ID", gateway.getCommandID(getPropertyNvl("$COMMAND", "")));
	}

	public GatewayMessage getRequest() {
		return mmsgRequest;
	}

	public void setRequest(GatewayMessage msgRequest) {
		mmsgRequest = msgRequest;
	}

	public GatewayMessage getClientResponse() {
		return mmsgClientResponse;
	}

	public void setClientResponse(GatewayMessage msgResponse) {
		mmsgClientResponse = msgResponse;
	}

	public void setStatus(String strStatus) {
		mstrStatus = strStatus;
	}

	public String getIsdn() {
		return mstrIsdn;
	}

	public void setIsdn(String strIsdn) {
		mstrIsdn = strIsdn;
	}

	public void _add_trace(String strTrace) {
		// Each entry is the current date, a space and the text, ended by CRLF.
		msbTrace.append(new Date()).append(' ').append(strTrace).append("\r\n");
	}

	public String _trace() {
		return msbTrace.toString();
	}
}
