/*
 * PrintWriter over the servlet response's own writer that adds no behavior; a getWriter failure
 * propagates as IOException.
 */
package meldevel.gateway.core.cmp.gw_rtec;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class FilterPrintWriter extends PrintWriter {
	public FilterPrintWriter(HttpServletResponse response) throws IOException {
		super(response.getWriter());
	}
}
