package netapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.junit.Test;

public class GlobTest {
	/** A glob over a made-up tree: /etc holds rc, hosts, .hidden and the directory http. */
	static class TreeGlob extends Glob {
		Hashtable dirs = new Hashtable();

		TreeGlob() {
			dirs.put("/", new String[] { "etc" });
			dirs.put("/etc", new String[] { "rc", "hosts", ".hidden", "http" });
			dirs.put("/etc/http", new String[] { "a.html", "b.html" });
		}

		String[] dirlist(String dir) {
			return (String[]) dirs.get(dir);
		}
	}

	@Test
	public void expandsEachComponentAndSorts() {
		Glob g = new TreeGlob();
		assertArrayEquals(new String[] { "/etc/hosts", "/etc/http", "/etc/rc" }, g.glob("/etc/*"));
		assertArrayEquals(new String[] { "/etc/http/a.html", "/etc/http/b.html" }, g.glob("/*/h*/?.html"));
		assertArrayEquals(new String[] { "/etc/.hidden" }, g.glob("/etc/.h*"));
		assertNull(g.glob("/etc/nothing*"));
	}
}
