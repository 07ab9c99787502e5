/*
 * Receives parsed RTEC requests from the servlet and dispatches them by command. login, logout,
 * keepalive and modifyPassword are handled here against the gateway's channel list, and each
 * success replies with session, command and result "0". Any other command is passed to the
 * session's own channel and logged as a transaction. Each failure becomes an error reply, and the
 * message trace goes to the RTEC-MESSAGE-TRACE logger on every path. Servlets it creates get a
 * reference back to it so that doPost can call processRTECMessage.
 */
package meldevel.gateway.core.cmp.gw_rtec;

import com.meldevel.util.StringUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;

import org.mortbay.jetty.servlet.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageChannel;
import meldevel.gateway.core.gw.servlet.ServletMessageChannel;
import meldevel.gateway.core.gw.servlet.ServletReceptionist;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;

public class RTECReceptionist extends ServletReceptionist {
	private final Logger log = LoggerFactory.getLogger(RTECReceptionist.class);

	private final Logger msgLog = LoggerFactory.getLogger("RTEC-MESSAGE-TRACE");

	public RTECReceptionist(Gateway gateway) {
		super(gateway);
	}

	/**
	 * Adds result "999" when the caller gave none, writing into the caller's map, then prefixes
	 * each key, so {command: login, result: 0} becomes cp_reply.command and cp_reply.result.
	 */
	public static RTECMessage createReponseMessage(Map mpParam) {
		if (!mpParam.containsKey("result")) {
			mpParam.put("result", "999");
		}
		RTECMessage res = new RTECMessage();
		res.setDocType("<!DOCTYPE cp_reply SYSTEM \"cp_reply.dtd\">");
		for (Map.Entry<Object, Object> entry : (Set<Map.Entry<Object, Object>>) mpParam.entrySet()) {
			res.setValue("cp_reply." + entry.getKey(), entry.getValue());
		}
		return res;
	}

	/**
	 * Uses cp_request.command when non-empty. Otherwise application "x" with action "y" yields
	 * "rtec_x-y". If either is empty, the result stays "". If either is null, the length call
	 * throws inside the try, the exception is swallowed and the result stays "".
	 */
	public static String getRtecCommand(RTECMessage msgRequest) {
		String strOperationName = StringUtil.nvl(msgRequest.getValue("cp_request.command"), "");
		if ((strOperationName == null) || (strOperationName.equals(""))) {
			// Without an explicit command, build one from application and action
			try {
				String strApplication = msgRequest.getValue("cp_request.application");
				if (strApplication.length() > 0) {
					String strAction = msgRequest.getValue("cp_request.action");
					if (strAction.length() > 0)
						strOperationName = "rtec_" + strApplication + "-" + strAction;
				}
			} catch (Exception ex) {
			}
		}
		return strOperationName;
	}

	@Override
	protected void initServletContext(Context servletContext) {
		super.initServletContext(servletContext);
		// After the superclass sets up the context, its init parameters are replaced with an empty
		// map.
		Map<String, String> initParams = new LinkedHashMap();
		servletContext.setInitParams(initParams);
	}

	@Override
	protected Servlet createServlet(String strServletClass) throws ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		Servlet servlet = super.createServlet(strServletClass);
		// Without this reference, doPost throws ServletException "No receptionist".
		if (servlet instanceof RTECServlet) {
			((RTECServlet) servlet).setReceptionist(this);
		}
		return servlet;
	}

	public void startListener() throws Exception {
		super.startListener();
	}

	public String getRemoteAddr(HttpServletRequest req) {
		return req.getRemoteAddr();
	}

	/**
	 * Builds a MessageContext tagged with the gateway thread id and the next request sequence
	 * number, branches on the command and returns the reply that the branch set on the record.
	 */
	public GatewayMessage processRTECMessage(RTECMessage msgRequest, HttpServletRequest req) throws Exception {
		String strOperationName = "rtec";
		MessageContext record = MessageContext.createMessageContext();
		record.setProperty("$GW_ID", getGateway().getThreadID());
		record.setProperty("$REQUEST_ID", getGateway().getGatewayManager().getRequestSequence());
		// Only the forwarded-command branch sets this flag, so only those requests reach the
		// transaction log in finally, failed ones included.
		boolean bTransactionRecord = false;
		try {
			strOperationName = getRtecCommand(msgRequest);

			String strSessionId = msgRequest.getValue("cp_request.session");
			record.setCommand(strOperationName);
			record.updateCommandID(getGateway());
			record.setRequest(msgRequest);
			String strClientAddr = getRemoteAddr(req);
			if (strOperationName.equals("login")) {
				// The limit is checked before a channel is prepared, so a rejected login creates
				// no channel.
				checkChannelThreshold();

				String strUsername = StringUtil.nvl(msgRequest.getValue("cp_request.login"), "");
				String strPassword = StringUtil.nvl(msgRequest.getValue("cp_request.password"), "");

				ServletMessageChannel sc = prepareChannel(getServlet());
				if (sc instanceof RTECMessageChannel) {
					RTECMessageChannel channel = (RTECMessageChannel) sc;
					channel.setClientAddr(strClientAddr);
					// If login throws, the channel is never added to the gateway and receipt never
					// starts.
					channel.login(strUsername, strPassword);
					getGateway().addChannel(channel);

					Map mp = new HashMap();
					mp.put("session", channel.getSessionID());
					mp.put("command", strOperationName);
					mp.put("result", "0");
					RTECMessage res = createReponseMessage(mp);

					channel.startReceiptMessage();
					record.setClientResponse(res);
				} else {
					throw new Exception("Invalid message channel");
				}
			} else if (strOperationName.equals("logout")) {
				if (strSessionId == null) {
					throw new Exception("Invalid session id");
				}
				// getChannel may return null for an unknown session. checkChannel's instanceof
				// test then fails, which gives "Invalid session id".
				MessageChannel channel = getGateway().getChannel(strSessionId);
				checkChannel(channel, strClientAddr);
				channel.updateExpireTime();

				channel.close(0, "Logged out");
				getGateway().getGatewayManager().getEvent().fireGatewayEvent(5007, channel);

				Map mp = new HashMap();
				mp.put("session", channel.getSessionID());
				mp.put("command", strOperationName);
				mp.put("result", "0");
				RTECMessage res = createReponseMessage(mp);
				record.setClientResponse(res);
			} else if (strOperationName.equals("keepalive")) {
				if (strSessionId == null) {
					throw new Exception("Invalid session id");
				}
				MessageChannel channel = getGateway().getChannel(strSessionId);
				checkChannel(channel, strClientAddr);
				channel.updateExpireTime();
				Map mp = new HashMap();
				mp.put("session", channel.getSessionID());
				mp.put("command", strOperationName);
				mp.put("result", "0");
				RTECMessage res = createReponseMessage(mp);
				record.setClientResponse(res);
			} else if (strOperationName.equals("modifyPassword")) {
				if (strSessionId == null) {
					throw new Exception("Invalid session id");
				}
				MessageChannel channel = getGateway().getChannel(strSessionId);
				checkChannel(channel, strClientAddr);
				channel.updateExpireTime();
				String confpwd = StringUtil.nvl(msgRequest.getValue("cp_request.confpwd"), "");
				String newpwd = StringUtil.nvl(msgRequest.getValue("cp_request.newpwd"), "");
				String password = StringUtil.nvl(msgRequest.getValue("cp_request.password"), "");
				// Only the confirmation against the new password is compared here. The current
				// password goes to changePassword along with the new one.
				if (!confpwd.equals(newpwd)) {
					throw new Exception("Incorrect confirm password");
				}

				channel.changePassword(password, newpwd);
				Map mp = new HashMap();
				mp.put("session", channel.getSessionID());
				mp.put("command", strOperationName);
				mp.put("result", "0");
				RTECMessage res = createReponseMessage(mp);
				record.setClientResponse(res);
			} else {
				bTransactionRecord = true;
				// Clearing the name means an error reply from this branch carries no command
				// field, because the catch adds it only when non-empty.
				strOperationName = "";
				record.setProperty("$SESSION_ID", strSessionId);
				record.setProperty("$IPADDRESS", strClientAddr);
				record.setProperty("$GATEWAY_TYPE_ID", getGateway().getGatewayClassId());
				String strIsdn = msgRequest.getValue("cp_request.user_id");
				strIsdn = GWUtil.correctISDN(strIsdn);
				record.setIsdn(strIsdn);
				// The properties and ISDN are already set, so a request rejected here is still
				// logged with its address and ISDN.
				if (strSessionId == null) {
					throw new Exception("Invalid session id");
				}
				RTECMessageChannel channel = (RTECMessageChannel) getGateway().getChannel(strSessionId);
				checkChannel(channel, strClientAddr);
				// The channel returns the record to use from now on. Reassigning it makes the
				// reply and the transaction log use the channel's context.
				record = channel.receivedMessage(record, msgRequest);
			}
			return record.getClientResponse();
		} catch (Exception ex) {
			this.log.error("process message: ", ex);
			Map mp = new HashMap();
			if (!strOperationName.equals("")) {
				mp.put("command", strOperationName);
			}
			mp.put("error", decodeException(ex));
			RTECMessage res = createReponseMessage(mp);
			record.setClientResponse(res);
			record.setStatus("1");
			return res;
		} finally {
			if (bTransactionRecord) {
				getGateway().getGatewayManager().getLogger().attachLogRecord(record);
			}
			record._add_trace("End of live :(");
			this.msgLog
					.debug("---------------Trace of message: \r\n" + record._trace() + "\r\n----------------end of trace");
		}
	}

	public String decodeException(Throwable ex) {
		return GWUtil.decodeException(ex);
	}

	/**
	 * Rejects a null or non-RTEC channel as an unknown session, then requires the request's remote
	 * address to equal the one stored at login.
	 */
	private void checkChannel(MessageChannel channel, String strAddr) throws Exception {
		if (!(channel instanceof RTECMessageChannel)) {
			throw new Exception("Invalid session id");
		}
		if (!strAddr.equals(channel.getClientAddress())) {
			throw new Exception("Invalid context");
		}
	}

	private void checkChannelThreshold() throws Exception {
		int iConnectionCount = getGateway().getChannelList().size();
		int iMaxConnection = getGateway().getMaxConnection();
		// A maximum of zero or less means no limit. With a maximum of 10 and 10 open channels, the
		// next login is refused.
		if ((iMaxConnection > 0) && (iConnectionCount >= iMaxConnection)) {
			String strError = "Number of opened session (" + iConnectionCount + ") exceeded the maximum session ("
					+ iMaxConnection + ")";
			throw new Exception(strError);
		}
	}
}
