/*
 * Checks group-file lookups from gid to name, with an empty or a filled password field; when two
 * groups share a gid, the first line wins.
 */
package netapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class GidTest {
	@Test
	public void mapsGidsWithOrWithoutPasswordField() throws Exception {
		File f = File.createTempFile("group", null);
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write("wheel::0:root\nstaff:*:10:\nother:x:10:\n");
		w.close();
		Gid.groupFile = f.getPath();
		Gid g = new Gid();
		assertEquals("wheel", g.toGroupname(0));
		assertEquals("staff", g.toGroupname(10));
		// A gid with no entry gives null.
		assertNull(g.toGroupname(99));
	}
}
