package netapp.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class PwTest {
	@Test
	public void sortsEntriesByIdAndFallsBackToTheNumber() throws Exception {
		File f = File.createTempFile("passwd", null);
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("zed:x:30:1\nroot:x:0:1\nadm:x:5:1\nbin:x:2:1\n");
		w.close();
		Pw pw = new Pw(f.getPath());
		assertEquals("root", pw.byid(0));
		assertEquals("bin", pw.byid(2));
		assertEquals("adm", pw.byid(5));
		assertEquals("zed", pw.byid(30));
		assertEquals("7", pw.byid(7));
	}

	@Test
	public void emptyPasswordFieldKeepsTheUid() throws Exception {
		File f = File.createTempFile("passwd", null);
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("nopw::42:1:x:/:\n");
		w.close();
		assertEquals("nopw", new Pw(f.getPath()).byid(42));
	}
}
