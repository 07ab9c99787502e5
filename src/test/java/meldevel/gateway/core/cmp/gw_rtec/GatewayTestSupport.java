/*
 * Helpers shared by the gateway tests. They start gateways through one static GatewayManager from
 * a conf file plus overrides, send raw HTTP/1.0 POSTs over sockets, and pick values out of the
 * reply text by regex. Each gateway gets its own copy of conf/users.properties, so a changed
 * password stays with that gateway.
 */
package meldevel.gateway.core.cmp.gw_rtec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.function.ThrowingRunnable;

import meldevel.gateway.core.gw.Gateway;
import meldevel.gateway.core.gw.GatewayManager;

public abstract class GatewayTestSupport {
	protected static final GatewayManager manager = new GatewayManager();

	protected static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, which is released again when the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	// conf/<strConf> on a free port, with its own user file and the settings given
	protected static Gateway startGateway(String strConf, String... arrSetting) throws Exception {
		Properties prt = new Properties();
		prt.load(new FileInputStream("conf/" + strConf));
		File fileUser = File.createTempFile("users", ".properties"), file = File.createTempFile("gateway", ".properties");
		// createTempFile already made the file, and Files.copy without REPLACE_EXISTING fails on
		// an existing target, so the file is deleted first.
		fileUser.delete();
		Files.copy(new File("conf/users.properties").toPath(), fileUser.toPath());
		prt.setProperty("User-File", fileUser.getPath());
		prt.setProperty("Port", "" + freePort());
		// Settings come in name, value pairs such as ("Session-Timeout", "1000"). They are applied
		// after User-File and Port, so they can override those, and an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < arrSetting.length; i += 2) {
			prt.setProperty(arrSetting[i], arrSetting[i + 1]);
		}
		prt.store(new FileOutputStream(file), null);
		return manager.startGateway(file.getPath());
	}

	protected static String post(Gateway gateway, String strLocalAddr, String strHeaders, String strBody) throws Exception {
		try (Socket socket = new Socket()) {
			// Binding the local address lets a test connect from another loopback address, such as
			// 127.0.0.2.
			socket.bind(new InetSocketAddress(strLocalAddr, 0));
			socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(gateway.getParameter("Port"))));
			socket.setSoTimeout(20000);
			OutputStream out = socket.getOutputStream();
			// Content-Length counts chars, which matches the byte count for ASCII bodies.
			out.write(("POST / HTTP/1.0\r\n" + strHeaders + "Content-Length: " + strBody.length() + "\r\n\r\n" + strBody).getBytes());
			// The \\A delimiter returns everything until the server closes the connection,
			// including the status line and headers.
			return new Scanner(socket.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		}
	}

	protected static String request(Gateway gateway, String strElements) throws Exception {
		return post(gateway, "127.0.0.1", "", "<?xml version=\"1.0\"?><!DOCTYPE cp_request SYSTEM \"cp_request.dtd\"><cp_request>"
				+ strElements + "</cp_request>");
	}

	protected static String value(String strReply, String strName) {
		// Takes the first non-greedy match of a tag without attributes on one line, giving "0"
		// from <result>0</result>. It returns null when the tag is absent, as for the session of a
		// failed login.
		Matcher matcher = Pattern.compile("<" + strName + ">(.*?)</" + strName + ">").matcher(strReply);
		return matcher.find() ? matcher.group(1) : null;
	}

	protected static String login(Gateway gateway, String strPassword) throws Exception {
		return value(request(gateway, "<command>login</command><login>cp1</login><password>" + strPassword + "</password>"), "session");
	}

	protected static String keepalive(Gateway gateway, String strSession) throws Exception {
		return request(gateway, "<command>keepalive</command><session>" + strSession + "</session>");
	}

	protected static String logOf(ThrowingRunnable action) throws Throwable {
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Only what goes to System.err while the action runs is captured, and the old stream is
		// restored even if the action throws.
		System.setErr(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setErr(err);
		}
		return buffer.toString();
	}
}
