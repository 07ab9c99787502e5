/*
 * Runs two gateways as each other's replication peers, with a 1500 ms session timeout and a 300 ms
 * update delay. The tests check that sessions, their expiry and their client address checks carry
 * across both nodes.
 */
package meldevel.gateway.core.cmp.gw_rtec;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import meldevel.gateway.core.gw.Gateway;

public class RTECReplicationTest extends GatewayTestSupport {
	private static Gateway node1, node2;

	@BeforeClass
	public static void start() throws Exception {
		// Both ports are picked before either gateway starts, since each gateway needs the other's
		// port.
		String strPort1 = "" + freePort(), strPort2 = "" + freePort();
		node1 = startGateway("replica1.properties", "Replication-Port", strPort1, "Replication-Peers", "127.0.0.1:" + strPort2,
				"Session-Timeout", "1500", "Replication-Update-Delay", "300");
		node2 = startGateway("replica2.properties", "Replication-Port", strPort2, "Replication-Peers", "127.0.0.1:" + strPort1,
				"Session-Timeout", "1500", "Replication-Update-Delay", "300");
	}

	@Test
	public void sessionOfOneNodeIsServedAndClosedOnTheOther() throws Exception {
		String strSession = login(node1, "secret");
		assertEquals("0", value(keepalive(node2, strSession), "result"));
		assertEquals("cp1", node2.getChannel(strSession).getSessionContext().mstrUserID);
		assertEquals("0", value(request(node2, "<command>rtec_sms-send</command><session>" + strSession + "</session>"), "result"));
		assertEquals("0", value(request(node2, "<command>logout</command><session>" + strSession + "</session>"), "result"));
		// The logout on node2 removed the session on node1 too.
		assertEquals("Invalid session id", value(keepalive(node1, strSession), "error"));
	}

	@Test
	public void keepaliveOnOneNodePushesExpiryToTheOther() throws Exception {
		String strSession = login(node1, "secret");
		// Four keepalives 500 ms apart span 2000 ms, more than the 1500 ms timeout. The last check
		// on node1 passes only if node2's keepalives moved node1's expiry.
		for (int i = 0; i < 4; i++) {
			Thread.sleep(500);
			assertEquals("0", value(keepalive(node2, strSession), "result"));
		}
		assertEquals("0", value(keepalive(node1, strSession), "result"));
	}

	@Test
	public void clientAddressComesFromTheHeader() throws Exception {
		String strSession = value(post(node1, "127.0.0.1", "X-Forwarded-For: 127.0.0.7\r\n",
				"<cp_request><command>login</command><login>cp1</login><password>secret</password></cp_request>"), "session");
		String strKeepalive = "<cp_request><command>keepalive</command><session>" + strSession + "</session></cp_request>";
		assertEquals("0", value(post(node2, "127.0.0.1", "X-Forwarded-For: 127.0.0.7\r\n", strKeepalive), "result"));
		assertEquals("Invalid context", value(post(node2, "127.0.0.1", "X-Forwarded-For: 127.0.0.8\r\n", strKeepalive), "error"));
		assertEquals("Invalid context", value(post(node1, "127.0.0.1", "", strKeepalive), "error"));
	}
}
