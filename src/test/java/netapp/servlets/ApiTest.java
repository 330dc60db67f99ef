/*
 * Exercises the admin and anon Api servlets, ObjAction lookup and AdminTransaction without a
 * servlet container. page() builds dynamic proxies for the request and response: query parameters
 * are served from a Pairs table, and the content type and body bytes are captured. call() also
 * checks the API content type and parses the body back into Pairs. The tests then check status
 * codes, Registry side effects, HTML escaping of values echoed in messages, and that CIFS command
 * arguments reach the Rshd server as one argument each. Registry is process-wide, so keys are
 * prefixed with test names to avoid clashes.
 */
package netapp.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.servlets.admin.AdminTransaction;
import netapp.servlets.util.ObjAction;
import netapp.servlets.util.Transaction;
import netapp.util.Pairs;
import netapp.util.Registry;

import org.junit.Test;

public class ApiTest {
	/** Runs the servlet on a request with the query's parameters; the answer's pairs. */
	static Pairs call(HttpServlet api, String query) throws Exception {
		// A one-element array acts as an out-parameter, letting the response proxy report the
		// content type set by the servlet.
		String[] type = new String[1];
		String body = page(api, query, type);
		assertEquals("application/x-netapp-api", type[0]);
		// The body is itself in Pairs syntax; trimming drops the trailing newline before parsing.
		return new Pairs(body.trim());
	}

	/** Runs the servlet on a request with the query's parameters; the answer's body, its type in type[0]. */
	static String page(HttpServlet api, String query, final String[] type) throws Exception {
		// The anonymous subclass exposes the Pairs' protected table, so the proxy can answer
		// getParameter and getParameterNames straight from the parsed query.
		final Hashtable params = new Pairs(query) {
			Hashtable t() { return table; }
		}.t();
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Only the two parameter methods are answered; every other request method returns null, so
		// a servlet that needs headers, the session or cookies sees nothing.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getLoader(), new Class[] { HttpServletRequest.class },
			new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] a) {
					if (m.getName().equals("getParameter"))
						return params.get(a[0]);
					if (m.getName().equals("getParameterNames"))
						return params.keys();
					return null;
				}
			});
		// setContentType is recorded and getOutputStream hands back a stream that copies each byte
		// into the buffer; every other call returns null.
		HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getLoader(), new Class[] { HttpServletResponse.class },
			new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] a) {
					if (m.getName().equals("setContentType"))
						type[0] = (String) a[0];
					if (m.getName().equals("getOutputStream"))
						return new ServletOutputStream() {
							public void write(int b) {
								body.write(b);
							}
						};
					return null;
				}
			});
		// service() dispatches on the request method; the proxy returns null for getMethod as
		// well, so the path taken depends on how the servlet handles that.
		api.service(req, res);
		// Decoded with the platform default charset, which is enough for the ASCII answers checked
		// here.
		return body.toString();
	}

	static ClassLoader getLoader() {
		return ApiTest.class.getClassLoader();
	}

	@Test
	public void registrySetGetAndErrors() throws Exception {
		netapp.servlets.admin.Api admin = new netapp.servlets.admin.Api();
		// The value holds a space and an ampersand, to show that it survives the encoding of the
		// answer's pairs.
		Registry.set("test.api.k", "a b&c");
		Pairs p = call(admin, "obj=registry&action=get&key=test.api.k");
		assertEquals("0", p.get("status"));
		assertEquals("a b&c", p.get("value"));
		// Each call bumps a usage counter in Registry keyed by servlet, object and action; "1"
		// assumes no other test in this JVM calls registry/get on the admin Api.
		assertEquals("1", Registry.get("state.usage.api.admin.registry.get"));

		// Without a key the status is expected to be 2, while an unknown action gives 5 with an
		// "Unable to get instance" message.
		assertEquals("2", call(admin, "api=registry/get").get("status"));
		p = call(admin, "api=registry/nosuch");
		assertEquals("5", p.get("status"));
		assertTrue(p.get("message").startsWith("Unable to get instance"));
	}

	@Test
	public void anonApiServesOnlyAnonObjects() throws Exception {
		netapp.servlets.anon.Api anon = new netapp.servlets.anon.Api();
		Registry.set("test.anon", "x");
		// The anon servlet must refuse an admin-only object with status 5 and leave the key
		// untouched.
		assertEquals("5", call(anon, "api=registry/delete&key=test.anon").get("status"));
		assertEquals("x", Registry.get("test.anon"));
	}

	@Test
	public void objActionFindsActionsOfApiObjectsOnly() throws Exception {
		// A real action must resolve without throwing; the three bad paths below must fail with
		// ClassNotFoundException or NoSuchMethodException.
		ObjAction.getInstance("admin", "registry", "walkinit");
		String[] bad = { "admin/registry/nosuch", "admin/nosuch/get", "admin/AsynchronousCommandThread/run" };
		for (int i = 0; i < bad.length; i++) {
			String[] w = bad[i].split("/");
			try {
				ObjAction.getInstance(w[0], w[1], w[2]);
				// AssertionError is not caught by the catch clauses below, so an accepted path
				// fails the test.
				throw new AssertionError(bad[i] + " accepted");
			} catch (ClassNotFoundException e) {
			} catch (NoSuchMethodException e) {
			}
		}
	}

	@Test
	public void transactionKeepsValuesUnderItsCookie() throws Exception {
		Pairs defaults = new Pairs("a=default&b=default");
		Transaction t = new AdminTransaction(defaults, "setup", "c1");
		t.set("a", "page1");
		// store() writes the values under state.tmp.admin.<cookie>.<name>.<key>, as the next
		// assertion reads back.
		t.store();
		assertEquals("page1", Registry.get("state.tmp.admin.c1.setup.a"));

		Transaction again = new AdminTransaction(defaults, "setup", "c1");
		assertEquals("page1", again.get("a"));
		assertEquals("default", again.get("b"));
		// getNoRecursion skips the defaults, so a different cookie reports nothing rather than
		// "default".
		assertNull(new AdminTransaction(defaults, "setup", "c2").getNoRecursion("a"));

		// removeAll drops the stored values, after which get falls back to the defaults and a new
		// transaction for c1 finds nothing stored.
		again.removeAll("setup");
		assertEquals("default", again.get("a"));
		assertNull(new AdminTransaction(defaults, "setup", "c1").getNoRecursion("a"));
	}

	@Test
	public void diskMessagesShowTheDiskNameAsText() throws Exception {
		// %3C decodes to "<"; the message must show the disk name escaped as &lt; and never
		// contain it raw.
		String m = call(new netapp.servlets.admin.Api(), "api=disk/fail&disk=a%3Cb").get("message");
		assertTrue(m, m.startsWith("<b>Disk 'a&lt;b' marked 'broken'</b>"));
		assertEquals(m, -1, m.indexOf("a<b"));
	}

	@Test
	public void aMissingPageIsNamedAsText() throws Exception {
		// The onsuccess template does not exist, so the error page names it, escaped in the same
		// way.
		String page = page(new netapp.servlets.admin.Api(), "api=util/gc&onsuccess=a%3Cb", new String[1]);
		assertTrue(page, page.indexOf("Unable to find template file a&lt;b") >= 0);
		assertEquals(page, -1, page.indexOf("a<b"));
	}

	@Test
	public void cifsCommandsKeepEachValueOneArgument() throws Exception {
		// The CIFS commands go through an Rshd server; a BindException means one is already
		// listening, for example from an earlier test, and is ignored.
		try {
			new kernel.Rshd().start();
		} catch (java.net.BindException running) {
		}
		netapp.servlets.admin.Api admin = new netapp.servlets.admin.Api();
		// The description decodes to a quote, a semicolon and a registry set command; if it were
		// split into separate commands the key below would appear.
		call(admin, "obj=cifsshare&action=createShare&sharename=s1&pathname=/vol/vol0"
			+ "&description=a%22%3Bregistry+set+test.cifs.share+run%3B%22");
		assertNull(Registry.get("test.cifs.share"));

		String pw = "pw%3Bregistry+set+test.cifs.setup+run%3B";
		// Setup commit with CIFS options must likewise pass the root password as one argument,
		// even though it contains semicolons.
		call(admin, "obj=setup&action=commit&transactionCookie=cifs1&options.license.cifs=NOTAKEY&options.cifs.domain=DOM"
			+ "&options.password.root=" + pw + "&options.password.root_again=" + pw);
		assertNull(Registry.get("test.cifs.setup"));
	}
}
