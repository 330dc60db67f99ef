/*
 * Drives NetappRunner.invoke end to end over a loopback socket. The helper sends a request body,
 * invokes the runner on the server end with an argv built as the web server builds it, and returns
 * every byte the client reads back. Tests cover servlets found by class name, the 404 for an
 * unknown one, server-side include pages, servlets compiled into a sandbox directory, and the date
 * header. Pages and compiled classes go into a temporary folder that serves as the document root.
 */
package netapp.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Requests through NetappRunner.invoke, as the host's web server makes them. */
public class NetappRunnerTest {

	/**
	 * A fresh folder per test is the document root, so files written by one test do not show in
	 * another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs one request with the given body; returns all the client receives. */
	static String request(String root, String method, String uri, String body, String[] headers)
		throws Exception {
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket client = new Socket(ss.getInetAddress(), ss.getLocalPort());
		Socket server = ss.accept();
		ss.close();
		// The client reads until end of stream; the 20 s timeout keeps a response that never
		// closes from hanging the test.
		client.setSoTimeout(20000);
		// Servlet URIs keep their query; for files the query is stripped, so "/page.shtml?x=1"
		// maps to root + "/page.shtml".
		String path = uri.startsWith("/servlets") ? uri : uri.split("\\?")[0];	// as kernel.WebServer
		String[] argv = new String[5 + headers.length];
		argv[0] = root + path;
		argv[1] = root;
		argv[2] = method;
		argv[3] = uri;
		argv[4] = "HTTP/1.0";
		System.arraycopy(headers, 0, argv, 5, headers.length);
		// A null body sends nothing, which suits GET requests.
		if (body != null)
			client.getOutputStream().write(body.getBytes("ISO-8859-1"));
		NetappRunner.invoke(server, 0x7f000001, argv);
		InputStream in = client.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int n;
		byte[] buf = new byte[4096];
		// Loops until read returns -1 at end of stream.
		while ((n = in.read(buf)) > 0)
			b.write(buf, 0, n);
		client.close();
		return b.toString("ISO-8859-1");
	}

	@Test
	public void servletGetsQueryPostAndBasicAuth() throws Exception {
		String root = tmp.getRoot().getPath();
		// Content-Length 7 is the length of "c=3&a=2"; the path after the class name, "/extra",
		// becomes the path info.
		String out = request(root, "POST", "/servlets/webtest.EchoServlet/extra?a=1&b=x+y%21", "c=3&a=2",
			new String[] { "Content-Type", "application/x-www-form-urlencoded", "Content-Length", "7",
				"Authorization", "Basic am9lOnNlY3JldA==" });	// joe:secret
		assertTrue(out, out.startsWith("HTTP/1.0 200 Ok\r\n"));
		assertTrue(out, out.indexOf("content-type: text/plain\r\n") > 0);
		assertTrue(out, out.indexOf("\r\na=1,2\r\n") > 0);	// query values first
		// "x+y%21" decodes '+' to a space and %21 to '!'.
		assertTrue(out, out.indexOf("\r\nb=x y!\r\n") > 0);
		assertTrue(out, out.indexOf("\r\nc=3\r\n") > 0);
		assertTrue(out, out.indexOf("user=joe auth=Basic") > 0);
		assertTrue(out, out.indexOf("addr=127.0.0.1 path=/extra") > 0);
	}

	@Test
	public void missingServletIs404() throws Exception {
		String out = request(tmp.getRoot().getPath(), "GET", "/servlets/NoSuchServlet", null, new String[0]);
		assertTrue(out, out.startsWith("HTTP/1.0 404 servlet NoSuchServlet not found"));
	}

	@Test
	public void ssiPageRunsEachDirective() throws Exception {
		File root = tmp.getRoot();
		// part.html is 21 bytes: 9 for "included ", 7 for "<b>text", 4 for "</b>" and 1 for the
		// newline, the size fsize reports below.
		write(new File(root, "part.html"), "included <b>text</b>\n");
		// the handlers search the rest of the line, so a page has one directive a line
		String page = "<!--#config timefmt=\"%c\" -->head\n"
			+ "u=<!--#echo var=\"QUERY_STRING_UNESCAPED\" --> m=\n"
			+ "<!--#echo var=\"REQUEST_METHOD\" --> ua=\n"
			+ "<!--#echo var=\"HTTP_USER_AGENT\" -->\n"
			+ "<!--#include file=\"part.html\" -->\n"
			+ "size=<!--#fsize virtual=\"/part.html\" --> mod=\n"
			+ "<!--#flastmod file=\"part.html\" -->.\n"
			+ "<!--#exec servlet=\"webtest.EchoServlet\" -->\n"
			+ "<!--#bogus -->never\nnor this\n";
		write(new File(root, "page.shtml"), page);
		// The User-Agent holds angle brackets so that the echo's HTML escaping shows in the
		// output.
		String out = request(root.getPath(), "GET", "/page.shtml?x=1", null,
			new String[] { "User-Agent", "<curl>" });
		assertTrue(out, out.startsWith("HTTP/1.0 200 Ok\r\n"));
		String body = out.substring(out.indexOf("\r\n\r\n") + 4);
		// timefmt %c makes flastmod print the date in the same form as Date.toString.
		String mod = new Date(new File(root, "part.html").lastModified()).toString();
		// a line that ends in a directive gets no line end
		assertTrue(body, body.startsWith("head\r\nu=x=1 m=\r\nGET ua=\r\n&lt;curl&gt;included <b>text</b>\r\n"
			+ "size=21 mod=\r\n" + mod + ".\r\nuser=null auth=null\r\n"));
		assertTrue(body, body.indexOf("addr=127.0.0.1 path=") > 0);	// the servlet's output, inline
		assertTrue(body, body.indexOf("never") == -1);		// an unknown directive ends the page
	}

	@Test
	public void ssiLineWithoutItsEndKeepsTheRestOfThePage() throws Exception {
		File root = tmp.getRoot();
		// The echo directive has no closing "-->" on its line; the method is still echoed, and the
		// following line is sent too.
		write(new File(root, "open.shtml"), "<!--#echo var=\"REQUEST_METHOD\"\nafter\n");
		String out = request(root.getPath(), "GET", "/open.shtml", null, new String[0]);
		assertTrue(out, out.endsWith("\r\n\r\nGETafter\r\n"));
	}

	// no string concatenation: javac's would need java.lang.invoke, which the sandbox refuses
	static final String PROBE = "import javax.servlet.http.*;\n"
		+ "public class Probe extends HttpServlet {\n"
		+ "  public void service(HttpServletRequest q, HttpServletResponse r) throws java.io.IOException {\n"
		+ "    String s = \"read\";\n"
		+ "    try { System.getProperty(\"java.version\"); }\n"
		+ "    catch (SecurityException e) { s = e.getMessage(); }\n"
		+ "    r.getOutputStream().println(s);\n"
		+ "  }\n"
		+ "}\n";

	@Test
	public void sandboxedServletRunsUnderFilerSecurity() throws Exception {
		File root = tmp.getRoot();
		// The same class is compiled into servlets and servlets/sandbox, so the two requests
		// differ only in the directory it is loaded from.
		File plain = new File(root, "servlets"), sandbox = new File(plain, "sandbox");
		sandbox.mkdirs();
		File src = new File(tmp.newFolder(), "Probe.java");
		write(src, PROBE);
		String cp = System.getProperty("java.class.path");
		// run returns 0 on a successful compile; the test class path lets Probe see the servlet
		// API.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
			"-cp", cp, "-d", plain.getPath(), src.getPath()));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
			"-cp", cp, "-d", sandbox.getPath(), src.getPath()));
		// Saved so the finally can put back whatever manager was set before, since the sandboxed
		// request runs under FilerSecurity.
		SecurityManager before = System.getSecurityManager();
		try {
			String out = request(root.getPath(), "GET", "/servlets/Probe", null, new String[0]);
			// Loaded from servlets, Probe reads the property and prints "read".
			assertTrue(out, out.endsWith("\r\n\r\nread\r\n"));
			out = request(root.getPath(), "GET", "/servlets/sandbox/Probe", null, new String[0]);
			// Loaded from servlets/sandbox, the read is refused, and the servlet prints the
			// SecurityException's message, "checkPropertyAccess".
			assertTrue(out, out.endsWith("\r\n\r\ncheckPropertyAccess\r\n"));
		} finally {
			System.setSecurityManager(before);
		}
	}

	@Test
	public void writerTextIsSentWithAnHttpDate() throws Exception {
		File root = tmp.getRoot(), plain = new File(root, "servlets");
		plain.mkdirs();
		File src = new File(tmp.newFolder(), "Hello.java");
		// Both print calls on getWriter must reach the client in order, with no line end added.
		write(src, "public class Hello extends javax.servlet.http.HttpServlet {\n"
			+ "  public void service(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r)\n"
			+ "    throws java.io.IOException { r.getWriter().print(\"hello \"); r.getWriter().print(\"world\"); }\n}\n");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
			"-cp", System.getProperty("java.class.path"), "-d", plain.getPath(), src.getPath()));
		String out = request(root.getPath(), "GET", "/servlets/Hello", null, new String[0]);
		assertTrue(out, out.endsWith("\r\n\r\nhello world"));
		// The date header must have the RFC 1123 form: weekday, two-digit day, month, four-digit
		// year, time and GMT.
		assertTrue(out, out.matches("(?s).*\r\ndate: \\w{3}, \\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d GMT\r\n.*"));
	}

	/**
	 * Writes with the platform's default charset and closes the file; the tests write only ASCII.
	 */
	static void write(File f, String s) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(s);
		w.close();
	}
}
