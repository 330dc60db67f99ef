/*
 * Checks how NetappRequest reads parameters, the body and authorization headers from a connection
 * set up as NetappRunner hands it over. Each test opens a loopback socket pair, writes the body
 * from the client end and builds the request on the server end, so the request reads real stream
 * input.
 */
package netapp.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/** NetappRequest's parameter and authorization rules. */
public class NetappRequestTest {

	/**
	 * Set by each request call and closed after each test; only the last pair a test opens is held
	 * here.
	 */
	Socket client, server;

	/** A request as the runner would hand it to a servlet; body is what the client sent. */
	NetappRequest request(String method, String uri, String body, String[] headers) throws Exception {
		// Port 0 takes any free port; backlog 1 is enough for the single connect, and the listener
		// is closed once it has accepted.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		client = new Socket(ss.getInetAddress(), ss.getLocalPort());
		server = ss.accept();
		ss.close();
		// Bounds reads at 10 s, so a request that waits for more body fails instead of hanging.
		server.setSoTimeout(10000);
		client.getOutputStream().write(body.getBytes("ISO-8859-1"));
		// argv holds the file path, the root, the method, the URI and the protocol, then header
		// names and values in alternating slots.
		String[] argv = new String[5 + headers.length];
		argv[0] = "/web" + uri;
		argv[1] = "/web";
		argv[2] = method;
		argv[3] = uri;
		argv[4] = "HTTP/1.0";
		System.arraycopy(headers, 0, argv, 5, headers.length);
		NetappRequest req = new NetappRequest();
		req.init(new NetappRunner(server, 0x0a000102, argv));
		return req;
	}

	@After
	public void close() throws Exception {
		client.close();
		server.close();
	}

	@Test
	public void otherBodiesAreLeftToTheServlet() throws Exception {
		String body = "--xx\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\na=b\r\n--xx--\r\n";
		NetappRequest req = request("POST", "/servlets/netapp.servlets.admin.Upload?file=x%20y&meta", body,
			new String[] { "Content-Type", "multipart/form-data; boundary=xx",
				"Content-Length", "" + body.length() });
		// The query is still decoded: %20 becomes a space, and "meta" with no '=' gets an empty
		// value.
		assertEquals("x y", req.getParameter("file"));
		assertEquals("", req.getParameter("meta"));
		// The multipart body is not parsed into parameters, so "a" inside it stays unknown, and
		// the input stream still yields the whole body.
		assertNull(req.getParameter("a"));
		InputStream in = req.getInputStream();
		byte[] b = new byte[body.length()];
		int n = 0;
		// read may return fewer bytes than asked, so the loop adds up the counts until the body is
		// full.
		while (n < b.length)
			n += in.read(b, n, b.length - n);
		assertEquals(body, new String(b, "ISO-8859-1"));
		assertEquals("10.0.1.2", req.getRemoteAddr());
	}

	@Test
	public void getIgnoresTheBodyAndValuesRepeat() throws Exception {
		NetappRequest req = request("GET", "/servlets/X?v=1&v=2&w=%3D%26&c=caf%E9%C3%A9", "v=3",
			new String[] { "Content-Type", "application/x-www-form-urlencoded", "Content-Length", "3" });
		// For GET the form body "v=3" is not read, so only the two query values of v appear, in
		// their order.
		assertArrayEquals(new String[] { "1", "2" }, req.getParameterValues("v"));
		assertEquals("=&", req.getParameter("w"));
		// a byte to a char, as Pairs decodes
		assertEquals("caf\u00e9\u00c3\u00a9", req.getParameter("c"));
	}

	@Test
	public void authorization() throws Exception {
		NetappRequest req = request("GET", "/servlets/X", "", new String[0]);
		assertNull(req.getAuthType());
		assertNull(req.getRemoteUser());
		// The header name is matched without regard to case; a Digest header sets the auth type
		// but yields no user.
		req = request("GET", "/servlets/X", "", new String[] { "authorization", "Digest username=\"joe\"" });
		assertEquals("Digest", req.getAuthType());
		assertNull(req.getRemoteUser());
		req = request("GET", "/servlets/X", "", new String[] { "Authorization", "Basic cm9vdA==" });	// root
		assertEquals("root", req.getRemoteUser());
	}
}
