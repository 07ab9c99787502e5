/*
 * Checks the command path on one gateway, with a session logged in once for the whole class. It
 * covers a service command's reply fields and log line, the application/action form of the same
 * command, and the errors for unknown, unpermitted, sessionless and timed-out commands.
 */
package meldevel.gateway.core.cmp.gw_rtec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.MessageProcessor;
import meldevel.gateway.core.log.MessageContext;

public class RTECServiceTest extends GatewayTestSupport {
	private static Gateway gateway;

	private static String session;

	@BeforeClass
	public static void start() throws Exception {
		gateway = startGateway("gateway.properties");
		session = login(gateway, "secret");
	}

	@Test
	public void serviceCommandIsAnsweredByThePlatform() throws Throwable {
		String[] reply = new String[1];
		String strLog = logOf(() -> reply[0] = request(gateway, "<command>rtec_sms-send</command><session>" + session
				+ "</session><user_id>0912345678</user_id><content>hi</content><message>no</message>"));
		assertEquals("0", value(reply[0], "result"));
		assertEquals("rtec_sms-send", value(reply[0], "command"));
		// user_id 0912345678 comes back as isdn 912345678 with msisdn unchanged; the +84 form
		// below gives the same isdn.
		assertEquals("912345678", value(reply[0], "isdn"));
		assertEquals("0912345678", value(reply[0], "msisdn"));
		assertEquals("hi", value(reply[0], "content"));
		assertTrue(strLog.contains("session=" + session + " address=127.0.0.1 command=rtec_sms-send command_id=101 isdn=912345678 status=0"));
		// There is no <command> here: application sms and action send come back as command
		// rtec_sms-send, and with no <content> the <message> value becomes the content.
		String strReply = request(gateway, "<application>sms</application><action>send</action><session>" + session
				+ "</session><user_id>+84912345678</user_id><message>yes</message>");
		assertEquals("rtec_sms-send", value(strReply, "command"));
		assertEquals("912345678", value(strReply, "isdn"));
		assertEquals("yes", value(strReply, "content"));
	}

	@Test
	public void commandsThatCannotBeServedAnswerErrors() throws Throwable {
		String strLog = logOf(() -> assertEquals("Command not supported: rtec_x", value(request(gateway,
				"<command>rtec_x</command><session>" + session + "</session>"), "error")));
		// An unsupported command logs an empty command_id, a null isdn and status 1.
		assertTrue(strLog.contains("command=rtec_x command_id= isdn=null status=1"));
		assertEquals("Command not permitted: rtec_sms-query", value(request(gateway, "<command>rtec_sms-query</command><session>"
				+ session + "</session>"), "error"));
		assertEquals("Invalid session id", value(request(gateway, "<command>rtec_sms-send</command>"), "error"));
		// A separate gateway uses SlowProcessor, which sleeps 2000 ms against a 200 ms
		// Message-Timeout, so the request hits attachMessage's timeout.
		Gateway gatewaySlow = startGateway("gateway.properties", "Message-Timeout", "200", "Processor-Class",
				SlowProcessor.class.getName());
		String strReply = request(gatewaySlow, "<command>rtec_sms-send</command><session>" + login(gatewaySlow, "secret") + "</session>");
		assertEquals("Message timeout after 200 ms", value(strReply, "error"));
	}

	/**
	 * Public and static so that Processor-Class can name it by its binary name,
	 * RTECServiceTest$SlowProcessor.
	 */
	public static class SlowProcessor implements MessageProcessor {
		public Map process(MessageContext ctx, Map mpRequest) throws Exception {
			Thread.sleep(2000);
			return mpRequest;
		}
	}
}
