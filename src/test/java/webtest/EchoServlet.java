/*
 * Writes back, as text lines, each request parameter with its values joined by commas. It then
 * writes the remote user and auth type, the remote address and path info, and the greeting init
 * parameter; the runner tests match these lines.
 */
package webtest;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A servlet for the runner's tests: writes back what the request holds. */
public class EchoServlet extends HttpServlet {
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		res.setContentType("text/plain");
		ServletOutputStream out = res.getOutputStream();
		// Parameters come in the request's enumeration order, and values keep their order within a
		// name.
		for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			String[] v = req.getParameterValues(name);
			StringBuffer b = new StringBuffer(name + "=");
			for (int i = 0; i < v.length; i++)
				b.append(i == 0 ? "" : ",").append(v[i]);
			// ServletOutputStream.println ends each line with \r\n, which the tests match.
			out.println(b.toString());
		}
		out.println("user=" + req.getRemoteUser() + " auth=" + req.getAuthType());
		out.println("addr=" + req.getRemoteAddr() + " path=" + req.getPathInfo());
		out.println("init=" + getInitParameter("greeting"));
	}
}
