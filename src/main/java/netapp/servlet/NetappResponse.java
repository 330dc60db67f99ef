/*
 * Collects the response status and headers in memory and writes them to the runner's output stream
 * once, when the FlushingOutputStream first reports a flush to this object as its observer. init
 * must run before any header is set, because it creates the header vectors. Servlet output goes
 * through out, or through a PrintWriter wrapped around it, and finish flushes both in that order.
 * sendError replaces the normal body with a small HTML error page. reset clears every field, so
 * init is needed again before reuse.
 */
package netapp.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import netapp.util.Log;

/**
 * Provide the Response object to servlets.
 * 
 */

public class NetappResponse implements HttpServletResponse, Observer {

    /**
     * Stays -1 until a setStatus call, so a response that never sets a status writes -1 in its
     * status line.
     */
    private int resCode = -1;

    private String resMessage = null;

    private String resExplain = null;

    /**
     * Parallel to resHeaderValues: the same index holds one header's name and value. Repeated
     * names are kept as separate entries.
     */
    private Vector resHeaderNames = null;

    private Vector resHeaderValues = null;

    private FlushingOutputStream out = new FlushingOutputStream();

    private PrintWriter writer = null;

    private NetappRunner sr;

    /**
     * Set before any header bytes go out, so it also serves as isCommitted and stops a flush
     * inside writeHeaders from writing the headers a second time.
     */
    private boolean headersWritten = false;

    /**
     * attach the response to the runner
     */

    void init(NetappRunner sr) throws IOException {

	this.sr = sr;
	out.init(sr.getOutputStream());
	out.next();

	// wait for the first flush, to update the headers
	out.setObserver(this);

	// Both vectors start null, so setHeader or containsHeader before init, or after reset, throws
	// NullPointerException.
	resHeaderNames = new Vector();
	resHeaderValues = new Vector();
    }

    /**
     * reset the Response. 
     */
    
    public void reset() {
	
	resMessage = null;
	resExplain = null;
	resCode = -1 ;
	// Nulled rather than cleared, which ties reuse to a fresh init.
	resHeaderNames = null;
	resHeaderValues = null;

	sr = null;
	writer = null;
	out.resets();
	headersWritten = false;
    }

    /**
     * finishup the response
     * 
     * @exception IOException
     *                    paranoid
     */

    void finish() throws IOException {

	// The writer buffers characters on top of out, so it must flush first or its text would be
	// missing when out finishes.
	if (writer != null) {
	    writer.flush();
	}
	out.finish();

    }

    /**
     * http 10.ish spec for cookies
     * 
     */

    public void addCookie(Cookie cookie) {

	String new_cookie;

	new_cookie = cookie.getName() + "=" + cookie.getValue() + ";";

	int age = cookie.getMaxAge();

	// Seconds are multiplied as long, so large ages do not overflow int. For example, 3600 puts
	// expires 3,600,000 ms from now, while 0 or a negative age adds no expires attribute.
	if (age > 0) {
	    Date expires = new Date();
	    // max age is in seconds
	    expires.setTime(expires.getTime() + age * 1000L);
	    new_cookie = new_cookie + " expires" + "=" + expires.toString()
		    + ";";
	}

	String path = cookie.getPath();

	if (path != null) {
	    new_cookie = new_cookie + " path=" + path + ";";
	}

	String domain = cookie.getDomain();

	if (domain != null) {
	    new_cookie = new_cookie + " domain=" + domain + ";";
	}

	String comment = cookie.getComment();

	if (comment != null) {
	    new_cookie = new_cookie + " comment=" + comment + ";";
	}

	if (cookie.getSecure()) {
	    new_cookie = new_cookie + " secure";
	}
	// Because setHeader appends, each cookie becomes its own Set-Cookie line.
	setHeader("Set-Cookie", new_cookie);
    }

    public PrintWriter getWriter() throws IOException {
	// Created on first use and then returned unchanged, so every call shares one writer over the
	// same stream.
	if (writer == null) {
	    writer = new PrintWriter(getOutputStream());
	}
	return writer;
    }

    /**
     * The default HTTP charset
     * @return "ISO-8859-1"
     */
    public String getCharacterEncoding() {
	return "ISO-8859-1";
    }

    /**
     * Don't care, just parrot back the url
     */
    
    public String encodeUrl(String url) {
	return url;
    }

    /**
     * Don't care, just parrot back the url
     */
    
    public String encodeRedirectUrl(String url) {
	return url;
    }

    public boolean containsHeader(String string) {
	// Exact, case-sensitive match. setIntHeader stores "content-length" in lower case, so asking
	// for "Content-Length" returns false.
	return resHeaderNames.contains(string);
    }

    /**
     * Set the contents length and inform the OutputStream
     * 
     * @parm int length of this content
     */

    public void setContentLength(int len) {

	setIntHeader("content-length", len);

	// Also passes the length to the stream, in addition to the header.
	out.setContentLength(len);
    }

    public void setContentType(String type) {
	setHeader("content-type", type);
    }

    public ServletOutputStream getOutputStream() {
	return out;
    }

    public void setStatus(int sc, String sm) {
	resCode = sc;
	resMessage = sm;
    }

    public void setStatus(int sc, String sm, String se) {
	// With no message, the standard text is used and se is ignored, so any earlier explanation
	// stays in resExplain.
	if (sm == null) {
	    setStatus(sc);
	    return;
	}
	setStatus(sc, sm);

	// The text is escaped before newlines become <br>, so the inserted tags are not escaped. For
	// example, "a<b\nc" becomes "a&lt;b<br>c".
	resExplain = escapeHtml(se);
	if (resExplain != null) {
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < resExplain.length(); i++) {
		if (resExplain.charAt(i) == '\n') {
		    sb.append("<br>");
		} else {
		    sb.append(resExplain.charAt(i));
		}
	    }
	    resExplain = sb.toString();
	}
    }

    public void setStatus(int sc) {
	switch (sc) {
	case HttpServletResponse.SC_OK:
	    setStatus(sc, "Ok");
	    break;
	case HttpServletResponse.SC_CREATED:
	    setStatus(sc, "Created");
	    break;
	case HttpServletResponse.SC_ACCEPTED:
	    setStatus(sc, "Accepted");
	    break;
	case HttpServletResponse.SC_NO_CONTENT:
	    setStatus(sc, "No Content");
	    break;
	case HttpServletResponse.SC_MOVED_PERMANENTLY:
	    setStatus(sc, "Moved permanently");
	    break;
	case HttpServletResponse.SC_MOVED_TEMPORARILY:
	    setStatus(sc, "Moved temporarily");
	    break;
	case HttpServletResponse.SC_NOT_MODIFIED:
	    setStatus(sc, "Not modified");
	    break;
	case HttpServletResponse.SC_BAD_REQUEST:
	    setStatus(sc, "Bad request");
	    break;
	case HttpServletResponse.SC_UNAUTHORIZED:
	    setStatus(sc, "Unauthorized");
	    break;
	case HttpServletResponse.SC_FORBIDDEN:
	    setStatus(sc, "Forbidden");
	    break;
	case HttpServletResponse.SC_NOT_FOUND:
	    setStatus(sc, "Not found");
	    break;
	case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
	    setStatus(sc, "Internal server error");
	    break;
	case HttpServletResponse.SC_NOT_IMPLEMENTED:
	    setStatus(sc, "Not implemented");
	    break;
	case HttpServletResponse.SC_BAD_GATEWAY:
	    setStatus(sc, "Bad gateway");
	    break;
	case HttpServletResponse.SC_SERVICE_UNAVAILABLE:
	    setStatus(sc, "Service unavailable");
	    break;
	// Unknown codes get an empty message, so 418 gives the status line "HTTP/1.0 418 " when the
	// runner's protocol is HTTP/1.0.
	default:
	    setStatus(sc, "");
	    break;
	}
    }

    public void setHeader(String name, String value) {
	// Appends and never replaces, so setting the same header twice writes it twice.
	resHeaderNames.addElement(name);
	resHeaderValues.addElement(value);
    }

    public void setIntHeader(String name, int value) {

	setHeader(name.toLowerCase(), Integer.toString(value));
    }

    public void setDateHeader(String name, long date) {

	// Locale.US keeps day and month names in English. A date of 0 gives "Thu, 01 Jan 1970 00:00:00
	// GMT".
	SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	f.setTimeZone(TimeZone.getTimeZone("GMT"));
	setHeader(name.toLowerCase(), f.format(new Date(date)));
    }

    public void sendError(int sc) throws IOException {

	setStatus(sc);
	realSendError();
    }

    public void sendError(int sc, String msg) throws IOException {
	sendError(sc, msg, null);
    }

    public void sendError(int sc, String msg, String explain)
	    throws IOException {

	setStatus(sc, msg, explain);
	realSendError();
    }

    private void realSendError() throws IOException {

	// The status and explanation were set by the caller. The message is escaped here, while
	// resExplain was already escaped in setStatus.
	setContentType("text/html");

	out.println("<html><head>");
	out.println("<title>" + resCode + " " + escapeHtml(resMessage) + "</title>");
	out.println("<body bgcolor=\"#a0c0a0\"></head>");
	out.println("<h1>Oops! Had a problem with that Servlet</h1>");
	out.println("<h2>" + resCode + " " + escapeHtml(resMessage) + "</h2>");
	if (resExplain != null) {
	    out.println(resExplain);
	}
	out.println("</html>");

	out.flush();

	// The exception is never thrown. It only carries the current stack into the log.
	Exception e = new Exception("realSendError");
	e.fillInStackTrace();
	Log.exception(e, "in realSendError");
    }

    private static String escapeHtml(String s) {
	// A null input stays null. For example, "a&b" becomes "a&amp;b".
	if (s == null) {
	    return null;
	}
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '<':
		sb.append("&lt;");
		break;
	    case '>':
		sb.append("&gt;");
		break;
	    case '&':
		sb.append("&amp;");
		break;
	    case '"':
		sb.append("&quot;");
		break;
	    case '\'':
		sb.append("&#39;");
		break;
	    default:
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    private static String headerText(String s) {
	if (s == null) {
	    return null;
	}
	// CR and LF become spaces so that a value cannot begin a new header line. For example,
	// "x\r\ny" becomes "x  y".
	return s.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * Redirect to the location, unless output has already been written
     */

    public void sendRedirect(String location) throws IOException {
	// Once any body bytes have been counted, the call returns without redirecting and without any
	// error.
	if (out.getTotal() > 0) {
	    return;
	}
	setHeader("location", location);
	sendError(HttpServletResponse.SC_MOVED_TEMPORARILY,
		"Document moved");
    }

    // called by the output stream on flush; writes the headers once

    public void update(Observable observable, Object obj) {
	try {
	    // Any exception from writing the headers is dropped, so the flush that triggered this
	    // callback carries on.
	    writeHeaders();
	} catch (Exception e) {
	}
    }

    /**
     * write the header buffer out
     * @exception IOException paranoid
     */

    private void writeHeaders() throws IOException {
	if (headersWritten) {
	    return;
	}

	// prevent recursion cycle
	headersWritten = true;

	// The protocol comes from the runner. Names and values are passed through headerText, and
	// headers whose value is null are skipped.
	out.println(sr.getProtocol() + " " + resCode + " " + headerText(resMessage));
	for (int i = 0; i < resHeaderNames.size(); i++) {
	    String name = (String) resHeaderNames.elementAt(i);
	    String value = (String) resHeaderValues.elementAt(i);
	    if (value != null) {
		out.println(headerText(name) + ": " + headerText(value));
	    }
	}
	// The empty line ends the header block.
	out.println("");
	out.flush();
    }

    // servlet 2.2 methods

    public void flushBuffer() throws IOException {
	out.flush();
    }

    public int getBufferSize() {
	// No buffer size is reported, and setBufferSize ignores its argument.
	return 0;
    }

    public void setBufferSize(int size) {
    }

    public boolean isCommitted() {
	return headersWritten;
    }

    public Locale getLocale() {
	return Locale.getDefault();
    }

    public void setLocale(Locale loc) {
    }

    public void addHeader(String name, String value) {
	// setHeader already appends, so adding and setting behave the same here.
	setHeader(name, value);
    }

    public void addIntHeader(String name, int value) {
	setIntHeader(name, value);
    }

    public void addDateHeader(String name, long date) {
	setDateHeader(name, date);
    }

    public String encodeURL(String url) {
	// URLs are returned unchanged, like encodeUrl.
	return url;
    }

    public String encodeRedirectURL(String url) {
	return url;
    }
}
