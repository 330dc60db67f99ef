/*
 * Checks Pw's uid-to-name lookups from a passwd file that each test writes to a temp file.
 */
package netapp.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class PwTest {
	/** A passwd file holding these lines. */
	private static String passwd(String lines) throws Exception {
		File f = File.createTempFile("passwd", null);
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(lines);
		w.close();
		return f.getPath();
	}

	@Test
	public void sortsEntriesByIdAndFallsBackToTheNumber() throws Exception {
		// The lines are out of uid order, yet each uid still finds its name.
		Pw pw = new Pw(passwd("zed:x:30:1\nroot:x:0:1\nadm:x:5:1\nbin:x:2:1\n"));
		assertEquals("root", pw.byid(0));
		assertEquals("bin", pw.byid(2));
		assertEquals("adm", pw.byid(5));
		assertEquals("zed", pw.byid(30));
		// A uid with no entry comes back as its decimal string.
		assertEquals("7", pw.byid(7));
	}

	@Test
	public void emptyPasswordFieldKeepsTheUid() throws Exception {
		// An empty second field still leaves the third field as the uid.
		assertEquals("nopw", new Pw(passwd("nopw::42:1:x:/:\n")).byid(42));
	}
}
