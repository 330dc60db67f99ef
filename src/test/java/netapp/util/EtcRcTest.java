/*
 * Checks how EtcRc edits the rc file in place: replacing, inserting and removing ifconfig, vif and
 * arbitrary lines, placed relative to an anchor prefix. Before each test a fresh temporary rc with
 * four known lines is written and EtcRc.filename is pointed at it, so every test starts from the
 * same text. Two further tests reach NetworkInterface and Vif, which go through EtcHosts and
 * Registry as well as EtcRc.
 */
package netapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class EtcRcTest {
	/**
	 * The per-test rc file that EtcRc edits through its static filename.
	 */
	private File rc;

	@Before
	public void setUp() throws Exception {
		// Deleted when the JVM exits, not after each test, so these files pile up during a run.
		rc = File.createTempFile("etcrc", null);
		rc.deleteOnExit();
		FileWriter w = new FileWriter(rc);
		w.write("hostname filer\nifconfig e0 10.0.0.1\nifconfig e1 10.0.1.1\nnfs on\n");
		w.close();
		EtcRc.filename = rc.getPath();
	}

	private String text() throws Exception {
		return new String(Files.readAllBytes(rc.toPath()));
	}

	@Test
	public void replacesOnlyTheWholeWordPrefix() throws Exception {
		// Only the e1 line is replaced; "e" is not a whole-word prefix of e0 or e1, so it is added
		// after the last ifconfig line instead.
		EtcRc.setIfconfigLine(true, "e1", "ifconfig e1 10.0.1.9");
		EtcRc.setIfconfigLine(true, "e", "ifconfig e 1.2.3.4");
		assertEquals("hostname filer\nifconfig e0 10.0.0.1\nifconfig e1 10.0.1.9\nifconfig e 1.2.3.4\nnfs on\n", text());
	}

	@Test
	public void insertsAfterAnchorAndLikeLines() throws Exception {
		// The expected text shows lines added after the last line starting with the anchor, the
		// second dns option after the first, a missing anchor with true putting the line at the
		// end and false at the top, and a final false adding nothing.
		EtcRc.setLine("options dns.domainname x.org", "options dns.domainname", "ifconfig", "", true, true);
		EtcRc.setLine("options dns.enable on", "options dns.enable", "ifconfig", "", true, true);
		EtcRc.setLine("savecore", "savecore", "nothing", "", true, true);
		EtcRc.setLine("first", "first", "nothing", "", false, true);
		EtcRc.setLine("never", "never", "ifconfig", "", true, false);
		assertEquals("first\nhostname filer\nifconfig e0 10.0.0.1\nifconfig e1 10.0.1.1\n"
			+ "options dns.domainname x.org\noptions dns.enable on\nnfs on\nsavecore\n", text());
	}

	@Test
	public void downInterfaceIsCommentedAndEmptyLineRemoves() throws Exception {
		// Marking e0 down and then up again must leave only the new e0 line, and removing e1 drops
		// its line.
		EtcRc.setIfconfigLine(false, "e0", "ifconfig e0 10.0.0.1 down");
		EtcRc.setIfconfigLine(true, "e0", "ifconfig e0 10.0.0.2");
		EtcRc.removeIfconfigLine("e1");
		assertEquals("hostname filer\nifconfig e0 10.0.0.2\nnfs on\n", text());
	}

	@Test
	public void vifLineGoesBeforeIfconfigAndIsMatchedByName() throws Exception {
		// The vif line goes before the first ifconfig line, and a second call for v1 replaces it
		// by name rather than adding another.
		EtcRc.setVifLine("v1", "vif create multi v1 e0 e1", true, true);
		EtcRc.setVifLine("v1", "vif create single v1 e0", true, true);
		assertEquals("hostname filer\nvif create single v1 e0\nifconfig e0 10.0.0.1\nifconfig e1 10.0.1.1\nnfs on\n", text());
		// An empty line with both flags false removes the vif line.
		EtcRc.setVifLine("v1", "", false, false);
		assertEquals("hostname filer\nifconfig e0 10.0.0.1\nifconfig e1 10.0.1.1\nnfs on\n", text());
	}

	@Test
	public void makePersistentReportsAHostsFileItCannotWrite() throws Exception {
		// The directory in this path does not exist, so writing the hosts file fails and
		// makePersistent must return an error instead of null.
		EtcHosts.filename = rc.getPath() + ".none/hosts";
		NetworkInterface ni = new NetworkInterface("e9");
		ni.setAddr("10.0.9.1");
		assertNotNull(ni.makePersistent());
		// EtcHosts.filename is static, so it is set back for later tests.
		EtcHosts.filename = "/etc/hosts";
	}

	@Test
	public void configureCreatesAVifThatDoesNotExistYet() throws Exception {
		try {
			new kernel.Rshd().start();
		} catch (java.net.BindException running) {
		}
		// e7 is reported down; configure must still create v1, return null on success and write
		// its vif line before the ifconfig lines.
		Registry.set("status.if.e7.up", "off");
		Vector links = new Vector();
		links.addElement("e7");
		assertNull(Vif.configure("v1", links, "single", true, false));
		assertEquals("hostname filer\nvif create single v1 e7\nifconfig e0 10.0.0.1\nifconfig e1 10.0.1.1\nnfs on\n", text());
	}
}
