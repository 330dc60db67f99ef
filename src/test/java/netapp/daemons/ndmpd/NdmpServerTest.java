package netapp.daemons.ndmpd;

import static org.junit.Assert.*;

import java.net.Socket;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An NDMP client's first steps against the server on port 10000 (the project's XDR streams as codec). */
public class NdmpServerTest {
    private static NdmpAdmin admin = new NdmpAdmin();

    private Socket s;
    private NdmpdInput in;
    private NdmpdOutput out;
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
	for (int i = 0; s == null; i++)
	    try {
		s = new Socket("127.0.0.1", 10000);
	    } catch (java.io.IOException e) {
		if (i > 50)
		    throw e;
		Thread.sleep(100);
	    }
	s.setSoTimeout(10000);
	in = new NdmpdInput(null, s.getInputStream());
	out = new NdmpdOutput(null, s.getOutputStream());
	read();
	assertEquals(0x502, header[3]);		// NDMP_NOTIFY_CONNECTED
	assertEquals(0, in.getLong());		// reason: connected
    }

    private void send(int method, Object[] body) throws Exception {
	out.markStartRec();
	out.putLong(out.getSequenceNumber());
	out.putLong(0);
	out.putLong(0);			// request
	out.putLong(method);
	out.putLong(0);
	out.putLong(0);
	for (int i = 0; i < body.length; i++)
	    if (body[i] instanceof String)
		out.putString((String) body[i]);
	    else if (body[i] instanceof byte[])
		out.putFixedLenBytes((byte[]) body[i], 16);
	    else
		out.putLong(((Integer) body[i]).intValue());
	out.markEndRec();
    }

    private void read() throws Exception {
	in.resetStream();
	for (int i = 0; i < 6; i++)
	    header[i] = in.getLong();
    }

    /** Sends a request and returns the error code of the reply body. */
    private int call(int method, Object[] body) throws Exception {
	send(method, body);
	read();
	assertEquals(1, header[2]);		// a reply
	assertEquals(method, header[3]);
	return in.getLong();
    }

    @Test
    public void openThenNothingButConfigBeforeAuth() throws Exception {
	connect();
	assertEquals(0, call(0x900, new Object[] {new Integer(3)}));			// CONNECT_OPEN v3
	assertEquals(0, call(0x100, new Object[0]));					// CONFIG_GET_HOST_INFO
	assertTrue(in.getString().length() > 0);					// the hostname

	send(0x300, new Object[] {"nrst0a", new Integer(0)});				// TAPE_OPEN
	read();
	assertEquals(4, header[5]);							// not authorized

	assertEquals(4, call(0x901, new Object[] {new Integer(1), "root", "not-the-password"}));	// CLIENT_AUTH text
	assertEquals(4, call(0x901, new Object[] {new Integer(1), "guest", "x"}));
	assertEquals(9, call(0x901, new Object[] {new Integer(0)}));			// AUTH_NONE is refused
	send(0x300, new Object[] {"nrst0a", new Integer(0)});
	read();
	assertEquals(4, header[5]);
	s.close();
    }

    @Test
    public void md5LoginWithRootsPasswordAsSetupSetsIt() throws Exception {
	netapp.util.Registry.set("options.password.root", "md5-pw");			// the admin API's setup
	connect();
	assertEquals(0, call(0x900, new Object[] {new Integer(3)}));
	assertEquals(0, call(0x103, new Object[] {new Integer(2)}));			// CONFIG_GET_AUTH_ATTR, MD5
	assertEquals(2, in.getLong());
	byte[] m = new byte[128], pw = "md5-pw".getBytes();				// the NDMP digest's layout
	System.arraycopy(pw, 0, m, 0, 6);
	System.arraycopy(in.getBytes(64), 0, m, 64 - 6, 64);
	System.arraycopy(pw, 0, m, 128 - 6, 6);
	assertEquals(4, call(0x901, new Object[] {new Integer(2), "root", new byte[16]}));
	assertEquals(0, call(0x901, new Object[] {new Integer(2), "root", MessageDigest.getInstance("MD5").digest(m)}));
	s.close();
    }
}
