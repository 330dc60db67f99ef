/*
 * Starts the NDMP server once for the class through NdmpAdmin and talks to it over a real socket
 * on the NDMP port, building requests with NdmpdOutput and parsing replies with NdmpdInput.
 * connect must run first: it retries until the listener answers and consumes the server's
 * connected notification. call then pairs one send with one read and checks that the reply echoes
 * the method. header holds the six words of the latest message header and is shared by read, call
 * and the tests; the rest of that record is still unread in the input.
 */
package netapp.daemons.ndmpd;

import static org.junit.Assert.*;

import java.net.Socket;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An NDMP client's first steps against the server on port 10000 (the project's XDR streams as codec). */
public class NdmpServerTest {
    /**
     * Shared by every test: init and start run once in up, and destroy runs once in down.
     */
    private static NdmpAdmin admin = new NdmpAdmin();

    private Socket s;
    private NdmpdInput in;
    private NdmpdOutput out;
    /**
     * The six words in the order send writes them: index 0 is the sequence number, 2 the message
     * type, 3 the method and 5 the error code read by the tests.
     */
    private int[] header = new int[6];

    @BeforeClass
    public static void up() {
	admin.init("");
	admin.start();
    }

    @AfterClass
    public static void down() {
	admin.destroy();
    }

    private void connect() throws Exception {
	// The server may not listen yet right after start, so connection is retried every 100 ms. The
	// IOException is rethrown once more than 50 attempts have failed, about 5 s.
	for (int i = 0; s == null; i++)
	    try {
		s = new Socket("127.0.0.1", NdmpCons.NDMP_PORT_NUMBER);
	    } catch (java.io.IOException e) {
		if (i > 50)
		    throw e;
		Thread.sleep(100);
	    }
	// A 10 s read timeout makes a missing reply fail the test instead of blocking it.
	s.setSoTimeout(10000);
	in = new NdmpdInput(null, s.getInputStream());
	out = new NdmpdOutput(null, s.getOutputStream());
	// The server speaks first, with a notification whose body is a single reason word.
	read();
	assertEquals(NdmpCons.NDMP_NOTIFY_CONNECTED, header[3]);
	assertEquals(NdmpCons.NDMP_CONNECTED, in.getLong());		// the reason
    }

    private void send(int method, Object[] body) throws Exception {
	out.markStartRec();
	out.putLong(out.getSequenceNumber());
	out.putLong(0);
	out.putLong(NdmpCons.NDMP_MESSAGE_REQUEST);
	out.putLong(method);
	out.putLong(0);
	out.putLong(0);
	// Body items are encoded by Java type: a String as an XDR string, a byte[] as exactly
	// NDMP_AUTH_DIGEST_LEN bytes, and anything else must be an Integer or the cast throws.
	for (int i = 0; i < body.length; i++)
	    if (body[i] instanceof String)
		out.putString((String) body[i]);
	    else if (body[i] instanceof byte[])
		out.putFixedLenBytes((byte[]) body[i], NdmpCons.NDMP_AUTH_DIGEST_LEN);
	    else
		out.putLong(((Integer) body[i]).intValue());
	out.markEndRec();
    }

    private void read() throws Exception {
	// Moves to the next record and drops whatever the previous one still held unread.
	in.resetStream();
	for (int i = 0; i < 6; i++)
	    header[i] = in.getLong();
    }

    /** Sends a request and returns the error code of the reply body. */
    private int call(int method, Object[] body) throws Exception {
	send(method, body);
	read();
	assertEquals(NdmpCons.NDMP_MESSAGE_REPLY, header[2]);
	assertEquals(method, header[3]);
	// The first body word of a reply is its error code; any further fields are left for the caller
	// to read.
	return in.getLong();
    }

    @Test
    public void openThenNothingButConfigBeforeAuth() throws Exception {
	connect();
	assertEquals(NdmpCons.NDMP_NO_ERR, call(NdmpCons.NDMP_CONNECT_OPEN, new Object[] {new Integer(3)}));	// v3
	assertEquals(NdmpCons.NDMP_NO_ERR, call(NdmpCons.NDMP_CONFIG_GET_HOST_INFO, new Object[0]));
	assertTrue(in.getString().length() > 0);					// the hostname

	// The refusal is checked in header[5], the header's error word, so this uses send and read
	// rather than call.
	send(NdmpCons.NDMP_TAPE_OPEN, new Object[] {"nrst0a", new Integer(NdmpCons.NDMP_TAPE_READ_MODE)});
	read();
	assertEquals(NdmpCons.NDMP_NOT_AUTHORIZED_ERR, header[5]);

	assertEquals(NdmpCons.NDMP_NOT_AUTHORIZED_ERR, call(NdmpCons.NDMP_CONNECT_CLIENT_AUTH, new Object[] {new Integer(NdmpCons.NDMP_AUTH_TEXT), "root", "not-the-password"}));
	assertEquals(NdmpCons.NDMP_NOT_AUTHORIZED_ERR, call(NdmpCons.NDMP_CONNECT_CLIENT_AUTH, new Object[] {new Integer(NdmpCons.NDMP_AUTH_TEXT), "guest", "x"}));
	// A request for no authentication counts as an illegal argument, not as a failed login.
	assertEquals(NdmpCons.NDMP_ILLEGAL_ARGS_ERR, call(NdmpCons.NDMP_CONNECT_CLIENT_AUTH, new Object[] {new Integer(NdmpCons.NDMP_AUTH_NONE)}));
	// After the failed logins the session is still unauthorized.
	send(NdmpCons.NDMP_TAPE_OPEN, new Object[] {"nrst0a", new Integer(NdmpCons.NDMP_TAPE_READ_MODE)});
	read();
	assertEquals(NdmpCons.NDMP_NOT_AUTHORIZED_ERR, header[5]);
	s.close();
    }

    @Test
    public void md5LoginWithRootsPasswordAsSetupSetsIt() throws Exception {
	// Set before connecting, so the server already holds this password when the login is checked.
	netapp.util.Registry.set("options.password.root", "md5-pw");			// the admin API's setup
	connect();
	assertEquals(NdmpCons.NDMP_NO_ERR, call(NdmpCons.NDMP_CONNECT_OPEN, new Object[] {new Integer(3)}));
	assertEquals(NdmpCons.NDMP_NO_ERR, call(NdmpCons.NDMP_CONFIG_GET_AUTH_TYPE_ATTR, new Object[] {new Integer(NdmpCons.NDMP_AUTH_MD5)}));
	assertEquals(NdmpCons.NDMP_AUTH_MD5, in.getLong());
	// With the 6-byte password, bytes 0–5 hold the password, 58–121 the 64-byte challenge, 122–127
	// the password again, and 6–57 stay zero.
	byte[] m = new byte[128], pw = "md5-pw".getBytes();				// the NDMP digest's layout
	System.arraycopy(pw, 0, m, 0, 6);
	// The challenge follows the auth type word in the remaining body of the auth-attribute reply.
	System.arraycopy(in.getBytes(64), 0, m, 64 - 6, 64);
	System.arraycopy(pw, 0, m, 128 - 6, 6);
	// An all-zero digest must be refused before the correct one is accepted.
	assertEquals(NdmpCons.NDMP_NOT_AUTHORIZED_ERR, call(NdmpCons.NDMP_CONNECT_CLIENT_AUTH, new Object[] {new Integer(NdmpCons.NDMP_AUTH_MD5), "root", new byte[NdmpCons.NDMP_AUTH_DIGEST_LEN]}));
	assertEquals(NdmpCons.NDMP_NO_ERR, call(NdmpCons.NDMP_CONNECT_CLIENT_AUTH, new Object[] {new Integer(NdmpCons.NDMP_AUTH_MD5), "root", MessageDigest.getInstance("MD5").digest(m)}));
	s.close();
    }
}
