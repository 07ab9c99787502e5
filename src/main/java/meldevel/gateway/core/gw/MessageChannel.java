/*
 * Base class for one client session on a Gateway. login checks the password in the properties file
 * named by the User-File parameter, fills the SessionContext with a random session ID, and keeps
 * the user's permitted command list in the attributes. Each received message then pushes the
 * expiry forward before the subclass processes it. attachMessage runs the gateway's processor on
 * the manager's executor and builds the client response from its reply map. Every method that
 * reads a parameter or logs goes through mgateway, which only the Gateway constructor sets.
 */
package meldevel.gateway.core.gw;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.log.SessionContext;
import meldevel.gateway.core.message.GatewayMessage;

public abstract class MessageChannel {
	/**
	 * Absolute expiry in epoch milliseconds: the current time plus Session-Timeout, so a value of
	 * 1500 gives now + 1500.
	 */
	protected long mlExpire;

	protected boolean mbPasswordExpired;

	private Gateway mgateway;

	private final SessionContext mssContext = new SessionContext();

	private Properties mprtAttribute = new Properties();

	public MessageChannel() {
	}

	public MessageChannel(Gateway gateway) {
		mgateway = gateway;
	}

	public abstract String getClientAddress();

	public abstract void handleException(MessageContext record, Exception ex);

	protected abstract void processMessage(MessageContext msgContext, GatewayMessage gatewayMessage) throws Exception;

	public abstract Map getMappedValues(GatewayMessage gatewayMessage, TranslateTable table);

	public Gateway getGateway() {
		return mgateway;
	}

	public SessionContext getSessionContext() {
		return mssContext;
	}

	public String getSessionID() {
		return mssContext.mstrSessionID;
	}

	public Properties getAttributes() {
		return mprtAttribute;
	}

	public void setAttributes(Properties prtAttribute) {
		mprtAttribute = prtAttribute;
	}

	/**
	 * The file is read fresh on every call, so a password saved by changePassword applies to the
	 * next login.
	 */
	private Properties loadUsers() throws IOException {
		Properties prtUser = new Properties();
		try (InputStream in = new FileInputStream(mgateway.getParameter("User-File"))) {
			prtUser.load(in);
		}
		return prtUser;
	}

	public void login(String strUser, String strPassword) throws Exception {
		Properties prtUser = loadUsers();
		// An unknown user has no Password entry and fails the same way as a wrong password; a null
		// strPassword throws NullPointerException instead.
		if (!strPassword.equals(prtUser.getProperty(strUser + ".Password"))) {
			throw new Exception("Invalid user name or password");
		}
		mssContext.mstrSessionID = UUID.randomUUID().toString();
		mssContext.mstrUserID = strUser;
		mssContext.mstrUserName = strUser;
		mssContext.mdtLogin = new Date();
		mssContext.mdtCreated = mssContext.mdtLogin;
		mprtAttribute.setProperty("Commands", prtUser.getProperty(strUser + ".Commands", ""));
		updateExpireTime();
	}

	public void changePassword(String strOldPassword, String strNewPassword) throws Exception {
		// Locks on the class so that reading, checking and rewriting the shared user file don't
		// interleave between channels in this JVM. It needs the user ID that login set.
		synchronized (MessageChannel.class) {
			Properties prtUser = loadUsers();
			String strKey = mssContext.mstrUserID + ".Password";
			if (!strOldPassword.equals(prtUser.getProperty(strKey))) {
				throw new Exception("Incorrect old password");
			}
			prtUser.setProperty(strKey, strNewPassword);
			try (OutputStream out = new FileOutputStream(mgateway.getParameter("User-File"))) {
				// Rewrites the whole file, so comments and key order are not kept.
				prtUser.store(out, null);
			}
		}
	}

	public void updateExpireTime() {
		mlExpire = System.currentTimeMillis() + Long.parseLong(mgateway.getParameter("Session-Timeout"));
	}

	public void close(int iReason, String strReason) {
		stopReceiptMessage();
		mgateway.removeChannel(this);
		mgateway.logMonitor("[" + getSessionID() + "] closed (" + iReason + "): " + strReason);
	}

	public void startReceiptMessage() throws Exception {
		mgateway.logMonitor("[" + getSessionID() + "] receipt started");
	}

	public void stopReceiptMessage() {
		mgateway.logMonitor("[" + getSessionID() + "] receipt stopped");
	}

	public MessageContext receivedMessage(MessageContext ctx, GatewayMessage msg) {
		try {
			// The expiry moves even when processing fails; exceptions go to handleException and
			// never reach the caller.
			updateExpireTime();
			processMessage(ctx, msg);
		} catch (Exception ex) {
			handleException(ctx, ex);
		}
		return ctx;
	}

	public void checkGatewayCommand(String strCommand) throws Exception {
		if (mgateway.getCommandID(strCommand) == null) {
			throw new Exception("Command not supported: " + strCommand);
		}
	}

	public void checkUserCommand(String strCommand) throws Exception {
		// The list is split on commas with any surrounding spaces, so "login, keepalive
		// ,rtec_sms-send" gives three names; matching is exact and case-sensitive.
		if (!Arrays.asList(mprtAttribute.getProperty("Commands", "").split("\\s*,\\s*")).contains(strCommand)) {
			throw new Exception("Command not permitted: " + strCommand);
		}
	}

	public long getMessageTimeout() {
		return Long.parseLong(mgateway.getParameter("Message-Timeout"));
	}

	public String decodeException(Exception ex) {
		return GWUtil.decodeException(ex);
	}

	public void attachMessage(MessageContext ctx, long lTimeout, boolean bWait) throws Exception {
		// Exceptions inside the task go to handleException, so get does not rethrow them.
		Future<Object> future = mgateway.getGatewayManager().submit(() -> {
			try {
				Map mpReply = mgateway.getProcessor().process(ctx, getMappedValues(ctx.getRequest(), mgateway.getTranslateTable()));
				mpReply.put("command", ctx.getPropertyNvl("$COMMAND", ""));
				// The request's own createResponse builds the reply, so the request's message type
				// decides the reply's format.
				ctx.setClientResponse(ctx.getRequest().createResponse(mpReply));
			} catch (Exception ex) {
				handleException(ctx, ex);
			}
			return null;
		});
		// Without bWait the call returns at once, and the response is set whenever the task
		// finishes.
		if (bWait) {
			try {
				future.get(lTimeout, TimeUnit.MILLISECONDS);
			} catch (TimeoutException ex) {
				// cancel(true) interrupts the worker; the message, for example "Message timeout
				// after 200 ms", is what the tests read back as the error.
				future.cancel(true);
				throw new Exception("Message timeout after " + lTimeout + " ms");
			}
		}
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + getSessionID() + "]";
	}
}
