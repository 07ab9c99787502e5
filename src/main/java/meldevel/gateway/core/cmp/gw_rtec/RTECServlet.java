/*
 * HTTP endpoint for RTEC. GET returns a fixed HTML banner. POST parses the request body into an
 * RTECMessage and hands it, with the request, to the receptionist set through setReceptionist; the
 * reply is then written as text/xml. A throwable raised while parsing or processing becomes an
 * error reply sent with status 500.
 */
package meldevel.gateway.core.cmp.gw_rtec;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import meldevel.gateway.core.excp.ExceptionHelper;
import meldevel.gateway.core.message.GatewayMessage;

public class RTECServlet extends HttpServlet {
	private RTECReceptionist receptionist;

	public void init() throws ServletException {
		super.init();
	}

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter writer = new FilterPrintWriter(response);
		try {
			response.setContentType("text/html; charset=utf-8");
			writer.println("<html><h1>RTEC Gateway Servlet</h1>");
			writer.println("</html>");
		} finally {
			writer.close();
		}
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		GatewayMessage msgResponse = null;
		if (this.receptionist == null) {
			throw new ServletException("No receptionist");
		}
		// setBufferSize must come before any content is written, so it runs before parsing.
		res.setBufferSize(8192);
		try {
			RTECMessage msgRequest = new RTECMessage(req.getInputStream());
			msgResponse = this.receptionist.processRTECMessage(msgRequest, req);
		} catch (Throwable t) {
			Map mp = new HashMap();

			mp.put("error", receptionist.decodeException(t));
			msgResponse = RTECReceptionist.createReponseMessage(mp);

			ExceptionHelper.printStackTrace(this, t);
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		// A null reply means the receptionist returned none; the client then gets status 500 with
		// no body.
		if (msgResponse != null) {
			sendResponse("text/xml", res, msgResponse);
		} else {
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Failures while storing the reply are only printed. The final flush commits the response if
	 * nothing has been written yet.
	 */
	private void sendResponse(String contentType, HttpServletResponse res, GatewayMessage responseMsg)
			throws IOException {
		// A null reply is answered with 204 No Content.
		if (responseMsg == null) {
			res.setStatus(HttpServletResponse.SC_NO_CONTENT);
		} else {
			try {
				res.setContentType(contentType);
				responseMsg.store(res.getOutputStream());
			} catch (Exception e) {
				ExceptionHelper.printStackTrace(this, e);
			}
		}
		if (!res.isCommitted()) {
			res.flushBuffer();
		}
	}

	public RTECReceptionist getReceptionist() {
		return this.receptionist;
	}

	public void setReceptionist(RTECReceptionist receptionist) {
		this.receptionist = receptionist;
	}
}
