/*
 * Checks that AppApi.invoke posts name-value pairs with an HTTP Basic login and reads pairs back.
 * A helper thread plays the server for one connection. It reads headers up to the blank line, then
 * a body of Content-Length chars. It answers with the pairs it got plus status=0, or with a 401 if
 * the login is wrong.
 */
package netapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class AppApiTest {
	/** Answers one request: 200 with the pairs it got back plus status, or 401 without the right login. */
	private static Thread serve(final ServerSocket ss, final String[] seen) {
		Thread t = new Thread() {
			public void run() {
				try {
					Socket s = ss.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					String line, auth = "";
					int len = 0;
					// Authorization is matched case-sensitively; Content-Length is matched after
					// the line is lowered.
					while ((line = in.readLine()).length() > 0) {
						if (line.startsWith("Authorization: "))
							auth = line.substring(15);
						if (line.toLowerCase().startsWith("content-length: "))
							len = Integer.parseInt(line.substring(16));
					}
					char[] body = new char[len];
					for (int n = 0; n < len; )
						n += in.read(body, n, len - n);
					seen[0] = new String(body);
					// The expected login is user root with password "p:w", so a password holding a
					// colon must pass through unchanged.
					boolean ok = auth.equals("Basic " + Base64.encode("root:p:w".getBytes()));
					Pairs p = new Pairs(seen[0]);
					p.set("status", "0");
					OutputStream out = s.getOutputStream();
					out.write((ok ? "HTTP/1.0 200 OK\r\nContent-Type: application/x-netapp-api\r\n\r\n" + p.toEncodedString() + "\n"
						: "HTTP/1.0 401 Unauthorized\r\n\r\n").getBytes());
					s.close();
				} catch (IOException e) {
				}
			}
		};
		t.start();
		return t;
	}

	@Test
	public void postsPairsWithBasicAuthAndReadsPairsBack() throws Exception {
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// AppApi.port is static, so pointing it at the test listener affects every later call.
		AppApi.port = ss.getLocalPort();
		String[] seen = new String[1];
		Pairs in = new Pairs();
		in.set("key", "a b&c=d");
		serve(ss, seen);
		Pairs out = AppApi.invoke("127.0.0.1", "root", "p:w", in);
		assertEquals("a b&c=d", out.get("key"));
		assertEquals("0", out.get("status"));
		// The value holds a space, '&' and '=', which must survive encoding into the body and
		// decoding on both ends.
		assertTrue(seen[0], seen[0].startsWith("key="));

		// The second serve accepts on the same listener; backlog 1 covers its one connection.
		Thread t = serve(ss, seen);
		try {
			AppApi.invoke("127.0.0.1", "root", "wrong", in);
			fail("401 accepted");
		} catch (IOException e) {
			// A 401 reply surfaces as an IOException whose message names the status.
			assertTrue(e.getMessage(), e.getMessage().indexOf("401") >= 0);
		}
		// join waits for the server thread to finish before the listener is closed.
		t.join();
		ss.close();
	}
}
