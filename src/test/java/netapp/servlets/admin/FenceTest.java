/*
 * Tests the edits Fence makes to an exports file that holds one export line per path. It adds a
 * node to a path's rw list only when the node is in that path's access list, and it removes a node
 * from that list. Each Fence gets its own temp directory holding the work and tmp files.
 */
package netapp.servlets.admin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class FenceTest {
	/** A Fence whose exports file holds these lines. */
	private static Fence fence(String exports) throws Exception {
		File dir = Files.createTempDirectory("fence").toFile();
		Fence f = new Fence();
		// Both file paths are fields, so the test points them at the temp directory before any
		// edit.
		f.workExportsFile = new File(dir, "work").getPath();
		f.tmpExportsFile = new File(dir, "tmp").getPath();
		FileWriter w = new FileWriter(f.workExportsFile);
		w.write(exports);
		w.close();
		return f;
	}

	/** What the Fence's exports file holds now. */
	private static String exports(Fence f) throws Exception {
		return new String(Files.readAllBytes(new File(f.workExportsFile).toPath()));
	}

	@Test
	public void editsRwListsOfNodesInTheAccessList() throws Exception {
		Fence f = fence("# exports\n/vol/vol0 -access=a:b:c,rw=a:b,root=a\n/vol/vol1 -ro,access=a:d\n/vol/vol2\t-access=a:e,root=e\n");
		// An added node goes to the front of an existing rw list; a line with no rw gets
		// "rw=<node>," as its first option, and an ro option is dropped.
		f.AddRWAccessForNode("c", "/vol/vol0");
		f.AddRWAccessForNode("d", "/vol/vol1");
		f.AddRWAccessForNode("e", "/vol/vol2");
		// Removing a from "c:a:b" leaves "c:b".
		f.RemoveRWAccessForNode("a", "/vol/vol0");
		String done = "# exports\n/vol/vol0 -access=a:b:c,rw=c:b,root=a\n/vol/vol1 -rw=d,access=a:d\n/vol/vol2\t-rw=e,access=a:e,root=e\n";
		assertEquals(done, exports(f));
		assertEquals(f.SUCCESS, f.status == 0 ? f.SUCCESS : f.status);

		// x is not in vol0's access list, so the edit is refused with ERR_DEFAULT and the file is
		// left unchanged.
		f.AddRWAccessForNode("x", "/vol/vol0");
		assertEquals(f.ERR_DEFAULT, f.status);
		assertEquals(done, exports(f));
	}

	@Test
	public void matchesWholeNodeNamesAndDropsWholeRo() throws Exception {
		Fence f = fence("/vol/vol0 -rw=xhost1,access=host1:xhost1\n/vol/vol1 -access=a:b,ro\n/vol/vol2 -rw=a:xhost1,access=host1:xhost1\n/vol/vol3 -rw=a,access=xhost1:host1\n");
		// Names are compared whole: xhost1 does not count as host1 in the rw list, so host1 is
		// added in front of it.
		f.AddRWAccessForNode("host1", "/vol/vol0");
		// A trailing ro after the access list is dropped too.
		f.AddRWAccessForNode("b", "/vol/vol1");
		// vol2's rw list holds xhost1 but not host1, so nothing is removed.
		f.RemoveRWAccessForNode("host1", "/vol/vol2");
		// host1 is a whole member of vol3's access list, after xhost1, so it is allowed and added.
		f.AddRWAccessForNode("host1", "/vol/vol3");
		assertEquals(0, f.status);
		assertEquals("/vol/vol0 -rw=host1:xhost1,access=host1:xhost1\n/vol/vol1 -rw=b,access=a:b\n/vol/vol2 -rw=a:xhost1,access=host1:xhost1\n/vol/vol3 -rw=host1:a,access=xhost1:host1\n", exports(f));
	}
}
