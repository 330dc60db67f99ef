package netapp.jaf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;

import org.junit.Test;

// An installed command run for a caller (rsh, telnet, ONTAP.systemGrab) answers that caller
public class InstalledCommandTest {
	@Test
	public void secureAdminLauncherTellsItsCallerThePackageIsNotInstalled() throws Exception {
		netapp.util.Registry.set("snmp.1.3.6.1.2.1.1.2.0", ".1.3.6.1.4.1.789.2.1");	// a filer
		JafParser p = new JafParser();
		p.parse(new FileReader("src/main/resources/netapp.jaf"));
		p.translate();
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		kernel.Console.exec(new String[] { "secureadmin", "status" }, null, out, err, 0);
		assertEquals("", out.toString());
		assertEquals("SecureAdmin not installed.", err.toString().trim());
	}
}
