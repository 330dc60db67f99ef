package netapp.jaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

// An installed command run for a caller (rsh, telnet, ONTAP.systemGrab) answers that caller
public class InstalledCommandTest {
	@BeforeClass
	public static void parse() throws Exception {
		// Set before parse and translate so that they run against it.
		netapp.util.Registry.set("snmp.1.3.6.1.2.1.1.2.0", ".1.3.6.1.4.1.789.2.1");	// a filer
		JafParser p = new JafParser();
		p.parse(new FileReader("src/main/resources/netapp.jaf"));
		p.translate();
	}

	@Test
	public void secureAdminLauncherTellsItsCallerThePackageIsNotInstalled() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		kernel.Console.exec(new String[] { "secureadmin", "status" }, null, out, err, 0);
		assertEquals("", out.toString());
		// The message goes to the caller's error stream, and nothing goes to out.
		assertEquals("SecureAdmin not installed.", err.toString().trim());
	}

	// ndmpd off|on sets the option; the host stops or starts the service, which closes or opens its port
	@Test
	public void ndmpdOffClosesItsPortAndOnOpensIt() throws Exception {
		assertTrue(ndmpd("on"));
		Thread.sleep(1000);		// the server has taken that connection and waits in accept again
		// Off answers false at the first refused connection.
		assertFalse(ndmpd("off"));
		assertTrue(ndmpd("on"));
	}

	/** Whether port 10000 takes a connection after the word (on: within 5 s; off: at once). */
	private static boolean ndmpd(String word) throws Exception {
		kernel.Console.exec(new String[] { "ndmpd", word }, null, null, null, 0);
		// Up to 50 tries 100 ms apart, about 5 s.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			try {
				new Socket("127.0.0.1", 10000).close();
				return true;
			} catch (ConnectException e) {
				// Only a refused connection is retried; any other IOException propagates.
				if (word.equals("off"))
					return false;
			}
		}
		return false;
	}
}
