/*
 * Runs an embedded Jetty server for a gateway. The gateway first takes defaults from
 * getParameterDefinition, then calls fillParameter to read the port and startListener to build the
 * server. The servlet named by Servlet-Class handles every path under the root context, and
 * prepareChannel builds channels from Channel-Class.
 */
package meldevel.gateway.core.gw.servlet;

import com.meldevel.thread.ParameterUtil;
import com.meldevel.thread.ThreadParameter;
import com.meldevel.util.AppException;

import java.util.Vector;

import javax.servlet.Servlet;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

import meldevel.gateway.core.gw.Gateway;

public class ServletReceptionist {
	private final Gateway mgateway;

	private Servlet mservlet;

	private int miPort;

	public ServletReceptionist(Gateway gateway) {
		mgateway = gateway;
	}

	public Gateway getGateway() {
		return mgateway;
	}

	public Servlet getServlet() {
		return mservlet;
	}

	/**
	 * Hook for subclasses, called before the servlet is registered; it does nothing here.
	 */
	protected void initServletContext(Context servletContext) {
	}

	protected Servlet createServlet(String strServletClass) throws ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		return (Servlet) Class.forName(strServletClass).newInstance();
	}

	public void startListener() throws Exception {
		// Uses the port set by fillParameter, so that call must come first; otherwise miPort is
		// still 0.
		Server server = new Server(miPort);
		Context context = new Context(server, "/");
		initServletContext(context);
		mservlet = createServlet(mgateway.getParameter("Servlet-Class"));
		context.addServlet(new ServletHolder(mservlet), "/*");
		server.start();
	}

	public ServletMessageChannel prepareChannel(Servlet servlet) throws Exception {
		// Channel-Class needs a public constructor taking (Gateway, Servlet), as
		// ServletMessageChannel declares.
		return (ServletMessageChannel) Class.forName(mgateway.getParameter("Channel-Class"))
				.getConstructor(Gateway.class, Servlet.class).newInstance(mgateway, servlet);
	}

	public Vector getParameterDefinition() {
		Vector<ThreadParameter> vtReturn = new Vector<ThreadParameter>();
		vtReturn.add(ParameterUtil.createParameter("Port", "8088", 1, "5"));
		vtReturn.add(ParameterUtil.createParameter("Max-Connection", "0", 1, "10"));
		vtReturn.add(ParameterUtil.createParameter("Session-Timeout", "300000", 1, "10"));
		vtReturn.add(ParameterUtil.createParameter("Message-Timeout", "30000", 1, "10"));
		return vtReturn;
	}

	public void fillParameter() throws AppException {
		try {
			// A value such as "80a" becomes the AppException "Invalid Port: 80a".
			miPort = Integer.parseInt(mgateway.getParameter("Port"));
		} catch (NumberFormatException ex) {
			throw new AppException("Invalid Port: " + mgateway.getParameter("Port"));
		}
	}
}
