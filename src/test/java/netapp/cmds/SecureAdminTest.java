/*
 * Copies target/secureadmin.zip to /etc/java/secureadmin.zip and runs SecureAdmin.main with
 * System.out captured. It checks that quiet setup and registry print nothing, that setup marks ssh
 * as configured in the registry, and that addcert of a key file reports that it holds no
 * certificate.
 */
package netapp.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import netapp.util.Registry;

// The launcher runs the secure-admin package from /etc/java/secureadmin.zip (the build's stand-in)
public class SecureAdminTest {
	@Test
	public void launcherRunsThePackageFromItsZip() throws Exception {
		File zip = new File("/etc/java/secureadmin.zip");
		zip.getParentFile().mkdirs();
		Files.copy(new File("target/secureadmin.zip").toPath(), zip.toPath());
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			SecureAdmin.main(new String[] { "setup", "-f", "-q", "ssh", "512", "768" });
			SecureAdmin.main(new String[] { "registry" });
			assertEquals("", out.toString());
			assertEquals("configured", Registry.get("tmp.secureadmin.ssh_setup"));
			SecureAdmin.main(new String[] { "addcert", "-q", "ssl", "/etc/sshd/ssh_host_key" });
			assertTrue(out.toString(), out.toString().startsWith("/etc/sshd/ssh_host_key holds no certificate"));
		} finally {
			// Restored in finally, so a failed assert leaves neither System.out captured nor the
			// zip in place.
			System.setOut(saved);
			zip.delete();
		}
	}
}
