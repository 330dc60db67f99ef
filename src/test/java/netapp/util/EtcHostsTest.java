/*
 * Checks lookups and edits on the hosts file named by the static EtcHosts.filename. Names match
 * without regard to case, setting an existing name changes only its address, and a new name is
 * appended as a line.
 */
package netapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class EtcHostsTest {
	@Test
	public void setsNewAndChangesExistingNames() throws Exception {
		File f = File.createTempFile("hosts", null);
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("# comment\n127.0.0.1\tlocalhost\n10.0.0.1\tfiler-e0 filer\t# main\n");
		w.close();
		EtcHosts.filename = f.getPath();

		assertEquals("10.0.0.1", EtcHosts.getHostByName("FILER"));
		assertNull(EtcHosts.getHostByName("nobody"));
		EtcHosts.setHostAddr("10.0.0.2", "filer-e0");
		EtcHosts.setHostAddr("10.0.1.1", "filer-e1", "alias", "second");
		assertEquals("10.0.0.2", EtcHosts.getHostByName("filer"));
		assertEquals("10.0.1.1", EtcHosts.getHostByName("alias"));
		// Lines that were not touched, with their comments and tabs, are written back as they
		// were.
		assertEquals("# comment\n127.0.0.1\tlocalhost\n10.0.0.2\tfiler-e0 filer\t# main\n10.0.1.1\tfiler-e1 alias\t# second\n",
			new String(Files.readAllBytes(f.toPath())));
	}
}
