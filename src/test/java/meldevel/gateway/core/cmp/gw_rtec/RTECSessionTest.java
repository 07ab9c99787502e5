/*
 * Tests session handling over HTTP. A shared gateway serves the plain checks, while tests that
 * change limits, timeouts or the user file start their own gateway so the shared one keeps its
 * settings. It covers the GET page, login, keepalive expiry, session and address checks,
 * modifyPassword, logout and a body that is not XML.
 */
package meldevel.gateway.core.cmp.gw_rtec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

import meldevel.gateway.core.gw.Gateway;

public class RTECSessionTest extends GatewayTestSupport {
	private static Gateway gateway;

	@BeforeClass
	public static void start() throws Exception {
		gateway = startGateway("gateway.properties");
	}

	@Test
	public void getAnswersThePage() throws Exception {
		URL url = new URL("http://127.0.0.1:" + gateway.getParameter("Port") + "/");
		// A plain GET, rather than the XML POST, answers with an HTML page.
		assertTrue(new Scanner(url.openStream()).useDelimiter("\\A").next().contains("<h1>RTEC Gateway Servlet</h1>"));
	}

	@Test
	public void loginAnswersSessionOrError() throws Exception {
		String strReply = request(gateway, "<command>login</command><login>cp1</login><password>secret</password>");
		assertEquals("0", value(strReply, "result"));
		assertEquals("login", value(strReply, "command"));
		assertNotNull(gateway.getChannel(value(strReply, "session")));
		strReply = request(gateway, "<command>login</command><login>cp1</login><password>wrong</password>");
		// A wrong password answers result 999 and no session.
		assertEquals("999", value(strReply, "result"));
		assertNull(value(strReply, "session"));
		// With Max-Connection 1 on its own gateway, the first login takes the only slot and the
		// second gets the error with both counts.
		Gateway gatewayLimited = startGateway("gateway.properties", "Max-Connection", "1");
		assertNotNull(login(gatewayLimited, "secret"));
		strReply = request(gatewayLimited, "<command>login</command><login>cp1</login><password>secret</password>");
		assertEquals("Number of opened session (1) exceeded the maximum session (1)", value(strReply, "error"));
	}

	@Test
	public void keepalivePushesExpiryUntilIdle() throws Exception {
		Gateway gatewayShort = startGateway("gateway.properties", "Session-Timeout", "1000");
		String strSession = login(gatewayShort, "secret");
		// Three keepalives 600 ms apart span 1800 ms, past the 1000 ms timeout, so only the
		// keepalives keep the session alive; the 1200 ms idle gap after them lets it expire.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(600);
			assertEquals("0", value(keepalive(gatewayShort, strSession), "result"));
		}
		Thread.sleep(1200);
		assertEquals("Invalid session id", value(keepalive(gatewayShort, strSession), "error"));
	}

	@Test
	public void sessionCommandsCheckTheSession() throws Exception {
		for (String strCommand : new String[] { "keepalive", "modifyPassword", "logout" }) {
			// A bogus session id and a missing one give the same error for each command.
			assertEquals("Invalid session id", value(request(gateway, "<command>" + strCommand + "</command><session>x</session>"), "error"));
			assertEquals("Invalid session id", value(request(gateway, "<command>" + strCommand + "</command>"), "error"));
		}
		String strReply = post(gateway, "127.0.0.2", "", "<cp_request><command>keepalive</command><session>"
				+ login(gateway, "secret") + "</session></cp_request>");
		assertEquals("Invalid context", value(strReply, "error"));
	}

	@Test
	public void modifyPasswordSavesTheNewOne() throws Exception {
		// This test uses its own gateway and user file copy, since it changes the password of cp1
		// for good.
		Gateway gatewayOwn = startGateway("gateway.properties");
		String strPrefix = "<command>modifyPassword</command><session>" + login(gatewayOwn, "secret") + "</session>";
		// Mismatched newpwd and confpwd give their own error, and a wrong old password answers
		// 999.
		assertEquals("Incorrect confirm password", value(request(gatewayOwn, strPrefix
				+ "<password>secret</password><newpwd>n1</newpwd><confpwd>n2</confpwd>"), "error"));
		assertEquals("999", value(request(gatewayOwn, strPrefix + "<password>bad</password><newpwd>n1</newpwd><confpwd>n1</confpwd>"), "result"));
		assertEquals("0", value(request(gatewayOwn, strPrefix + "<password>secret</password><newpwd>n1</newpwd><confpwd>n1</confpwd>"), "result"));
		Properties prtUser = new Properties();
		// The new password is read back from the gateway's user file, and the old one no longer
		// logs in.
		prtUser.load(new FileInputStream(gatewayOwn.getParameter("User-File")));
		assertEquals("n1", prtUser.getProperty("cp1.Password"));
		assertNull(login(gatewayOwn, "secret"));
		assertNotNull(login(gatewayOwn, "n1"));
	}

	@Test
	public void logoutClosesTheSession() throws Throwable {
		String strSession = login(gateway, "secret");
		String strLog = logOf(() -> assertEquals("0", value(request(gateway, "<command>logout</command><session>" + strSession
				+ "</session>"), "result")));
		// The close is logged with the channel's toString form.
		assertTrue(strLog.contains("Gateway event 5007: RTECMessageChannel[" + strSession + "]"));
		assertNull(gateway.getChannel(strSession));
		assertEquals("Invalid session id", value(keepalive(gateway, strSession), "error"));
	}

	@Test
	public void bodyThatIsNotXmlAnswers500() throws Exception {
		String strReply = post(gateway, "127.0.0.1", "", "not xml");
		// post returns the raw response, so the status line can be checked; the reply is HTTP/1.1
		// although the request was HTTP/1.0.
		assertTrue(strReply.startsWith("HTTP/1.1 500"));
		assertNotNull(value(strReply, "error"));
	}
}
