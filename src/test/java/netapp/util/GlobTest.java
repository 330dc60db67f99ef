/*
 * Checks shell-style matching and file globbing in Glob, through a subclass that lists real
 * directories with File.list.
 */
package netapp.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class GlobTest {

	static class DirGlob extends Glob {
		/**
		 * Glob asks dirlist for a directory's names; this one takes them from the file system, and
		 * gets null if the directory cannot be read.
		 */
		String[] dirlist(String dir) {
			return new File(dir).list();
		}
	}

	@Test
	public void patternsMatchAsTheShellDoes() {
		Glob g = new DirGlob();
		assertTrue(g.match("*.txt", "a.txt"));
		assertFalse(g.match("*.txt", "a.txt~"));
		assertTrue(g.match("f?o[a-c]", "fxob"));
		assertFalse(g.match("f?o[^a-c]", "fxob"));
		// A ']' right after '[' is a member of the set, not its end.
		assertTrue(g.match("[]x]", "]"));
	}

	@Test
	public void globListsMatchingFilesSortedAndSkipsHiddenOnes() throws Exception {
		File d = new File(System.getProperty("java.io.tmpdir"), "globtest" + System.nanoTime());
		new File(d, "sub").mkdirs();
		for (String n : new String[] { "b.txt", "a.txt", ".h.txt", "c.dat", "sub/d.txt" })
			new File(d, n).createNewFile();
		String[] got = new DirGlob().glob(d.getPath() + "/*.txt");
		// Results are sorted although b.txt was created first, and the hidden .h.txt is left out.
		assertArrayEquals(new String[] { d.getPath() + "/a.txt", d.getPath() + "/b.txt" }, got);
		got = new DirGlob().glob(d.getPath() + "/s*/*");
		assertArrayEquals(new String[] { d.getPath() + "/sub/d.txt" }, got);
		// No match gives null, not an empty array.
		assertNull(new DirGlob().glob(d.getPath() + "/*.none"));
	}
}
