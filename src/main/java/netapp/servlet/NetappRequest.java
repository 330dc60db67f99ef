/*
 * Adapts one request held by a NetappRunner to HttpServletRequest. init must attach a runner
 * before any getter that consults it; reset detaches it and drops the cached parameters and input
 * stream. Headers, path parts, method, scheme and port are asked of the runner on every call,
 * while parameters are parsed once, on the first parameter getter. Attributes, sessions, roles and
 * dispatchers are not supported: setters do nothing and getters return null, false or empty.
 */
package netapp.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import netapp.util.Base64;
import netapp.util.NullEnumeration;

/**
 * Provide the Request object to servlets. Most getters hand on to the
 * runner. Parameters come from the query string and, for a urlencoded POST,
 * from the body; any other body is left unread for the servlet.
 */

public class NetappRequest implements HttpServletRequest {

	private NetappRunner sr;
	private Hashtable params;	// name -> Vector of values, parsed on first use
	private ServletInputStream in;

	public NetappRequest() {
	}

	void init(NetappRunner sr) {
		this.sr = sr;
	}

	void reset() {
		sr = null;
		params = null;
		in = null;
	}

	/**
	 * Builds the table once, query-string pairs first and then a urlencoded POST body, both
	 * appended to the same Vectors. With ?a=1 and body a=2, getParameter("a") is "1" and
	 * getParameterValues("a") is {"1","2"}. A missing Content-Length gives -1 and skips the body.
	 */
	private Hashtable params() {
		if (params != null)
			return params;
		params = new Hashtable();
		String qs = getQueryString();
		if (qs != null)
			addParams(qs);
		String type = getContentType();
		// A Content-Length that is not a number makes parseInt throw NumberFormatException here,
		// outside the try, so it propagates out of the parameter getter.
		int len = getContentLength();
		if ("POST".equals(getMethod()) && type != null
			&& type.startsWith("application/x-www-form-urlencoded") && len > 0) {
			try {
				byte[] body = new byte[len];
				InputStream in = getInputStream();
				// Reads until len bytes arrive or read returns 0 or -1. After a short body the
				// unfilled tail of the array is zero bytes, which trim() removes because they are
				// below a space.
				for (int n = 0, r; n < len && (r = in.read(body, n, len - n)) > 0; n += r)
					;
				// The body is consumed through the cached stream, so a servlet reading
				// getInputStream afterwards starts past it. An IOException keeps whatever
				// parameters were already added.
				addParams(new String(body, "ISO-8859-1").trim());
			} catch (IOException e) {
			}
		}
		return params;
	}

	// name=value pairs split at '&', url-decoded a byte to a char, as Pairs does; a name without '=' has the value ""
	private void addParams(String s) {
		// StringTokenizer skips empty tokens, so "a=1&&b" gives a="1" and b="".
		StringTokenizer st = new StringTokenizer(s, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int i = pair.indexOf('=');
			String name = decode(i == -1 ? pair : pair.substring(0, i));
			Vector v = (Vector) params.get(name);
			if (v == null)
				params.put(name, v = new Vector());
			v.addElement(i == -1 ? "" : decode(pair.substring(i + 1)));
		}
	}

	private static String decode(String s) {
		try {
			// A malformed escape such as "%zz" makes URLDecoder throw, and the text is kept
			// undecoded; '+' decodes to a space.
			return URLDecoder.decode(s, "ISO-8859-1");
		} catch (Exception e) {
			return s;
		}
	}

	public String getParameter(String name) {
		Vector v = (Vector) params().get(name);
		return v == null ? null : (String) v.elementAt(0);
	}

	public String[] getParameterValues(String name) {
		Vector v = (Vector) params().get(name);
		if (v == null)
			return null;
		String[] values = new String[v.size()];
		v.copyInto(values);
		return values;
	}

	public Enumeration getParameterNames() {
		return params().keys();
	}

	// Basic authorization: "Basic " + base64("user:password")
	public String getAuthType() {
		String auth = getHeader("Authorization");
		if (auth == null)
			return null;
		int i = auth.indexOf(' ');
		// The scheme is the text before the first space: "Basic abc" gives "Basic", and a header
		// with no space is returned whole.
		return i == -1 ? auth : auth.substring(0, i);
	}

	public String getRemoteUser() {
		String auth = getHeader("Authorization");
		if (auth == null || !auth.startsWith("Basic "))
			return null;
		// The user is the decoded text up to the first ':', e.g. "admin:pw" gives "admin"; without
		// ':' the whole text is returned.
		String user = new String(Base64.decode(auth.substring(6)));
		int i = user.indexOf(':');
		return i == -1 ? user : user.substring(0, i);
	}

	public String getHeader(String name) {
		return sr.getHeader(name);
	}

	/** this engine does not hand out the list of header names */
	public Enumeration getHeaderNames() {
		return null;
	}

	public Enumeration getHeaders(String name) {
		Vector v = new Vector();
		String s = getHeader(name);
		if (s != null)
			v.addElement(s);
		return v.elements();
	}

	public int getIntHeader(String name) {
		String s = getHeader(name);
		// Returns -1 when the header is absent; spaces are trimmed before parsing, and a
		// non-number throws NumberFormatException.
		return s == null ? -1 : Integer.parseInt(s.trim());
	}

	public long getDateHeader(String name) {
		String s = getHeader(name);
		return s == null ? -1 : Date.parse(s);
	}

	public int getContentLength() {
		return getIntHeader("Content-Length");
	}

	public String getContentType() {
		return getHeader("Content-Type");
	}

	public ServletInputStream getInputStream() throws IOException {
		if (in == null) {
			// The wrapper is made once and cached, so params() and the servlet read from the same
			// position of the runner's stream.
			final InputStream is = sr.getInputStream();
			in = new ServletInputStream() {
				public int read() throws IOException {
					return is.read();
				}
				public int read(byte[] b, int off, int len) throws IOException {
					return is.read(b, off, len);
				}
			};
		}
		return in;
	}

	public BufferedReader getReader() throws IOException {
		return new BufferedReader(new InputStreamReader(getInputStream()));
	}

	public String getCharacterEncoding() {
		return null;
	}

	public String getMethod() {
		return sr.getMethod();
	}

	public String getRequestURI() {
		return sr.getRequestURI();
	}

	public String getServletPath() {
		return sr.getServletPath();
	}

	public String getPathInfo() {
		return sr.getPathInfo();
	}

	public String getPathTranslated() {
		return sr.getTranslatedPath();
	}

	public String getQueryString() {
		return sr.getQueryString();
	}

	public String getProtocol() {
		return sr.getProtocol();
	}

	public String getScheme() {
		return sr.getScheme();
	}

	public boolean isSecure() {
		return "https".equals(getScheme());
	}

	public int getServerPort() {
		// The runner keeps the port as text; a non-numeric value throws NumberFormatException.
		return Integer.parseInt(sr.getPort());
	}

	/** from the Host header, else this machine's name */
	public String getServerName() {
		String host = getHeader("Host");
		if (host != null) {
			int i = host.indexOf(':');
			return i == -1 ? host : host.substring(0, i);
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return "localhost";
		}
	}

	// the runner keeps the IPv4 address with its first byte highest
	public String getRemoteAddr() {
		int a = sr.getRemoteAddr();
		return ((a >>> 24) & 255) + "." + ((a >>> 16) & 255) + "."
			+ ((a >>> 8) & 255) + "." + (a & 255);
	}

	public String getRemoteHost() {
		return getRemoteAddr();
	}

	public String getRealPath(String path) {
		return sr.getRealPath(path);
	}

	public Cookie[] getCookies() {
		String s = getHeader("Cookie");
		if (s == null)
			return null;
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(s, ";");
		while (st.hasMoreTokens()) {
			String c = st.nextToken().trim();
			int i = c.indexOf('=');
			try {
				// Only pieces with a name before '=' become cookies, so "a=1; b; =x; c=2" gives a
				// and c; a name the Cookie constructor rejects is dropped.
				if (i > 0)
					v.addElement(new Cookie(c.substring(0, i), c.substring(i + 1)));
			} catch (IllegalArgumentException e) {
			}
		}
		Cookie[] cookies = new Cookie[v.size()];
		v.copyInto(cookies);
		return cookies;
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	public Enumeration getLocales() {
		Vector v = new Vector();
		v.addElement(getLocale());
		return v.elements();
	}

	public String getContextPath() {
		return "";
	}

	public Object getAttribute(String name) {
		return null;
	}

	public Enumeration getAttributeNames() {
		return new NullEnumeration();
	}

	public void setAttribute(String name, Object o) {
	}

	public void removeAttribute(String name) {
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	// no sessions in this engine

	public HttpSession getSession() {
		return null;
	}

	public HttpSession getSession(boolean create) {
		return null;
	}

	public String getRequestedSessionId() {
		return null;
	}

	public boolean isRequestedSessionIdValid() {
		return false;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	public java.security.Principal getUserPrincipal() {
		return null;
	}

	public boolean isUserInRole(String role) {
		return false;
	}
}
