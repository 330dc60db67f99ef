/*
 * Builds an inode file in a snapshot directory of vol0, runs ChangedSince.main on it with the -o
 * output file, and checks which inode numbers it reports for a numeric cutoff, a reference file's
 * time, an unparseable time and a missing snapshot. The test is skipped where /vol/vol0 is not a
 * directory.
 */
package netapp.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

// ChangedSince over a made-up snapshot inode file of vol0
public class ChangedSinceTest {
	File snap = new File("/vol/vol0/.snapshot/cstest");

	// {inode number, atime, mtime}
	void inofile(int[][] used) throws Exception {
		assumeTrue(new File("/vol/vol0").isDirectory());
		snap.mkdirs();
		// Room for 100 records of 128 bytes each. A record sits at its inode number times 128,
		// with byte 1 set, atime at offset 32 and mtime at offset 40.
		ByteBuffer b = ByteBuffer.allocate(128 * 100).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < used.length; i++) {
			int off = used[i][0] * 128;
			b.put(off + 1, (byte) 1);
			b.putInt(off + 32, used[i][1]);
			b.putInt(off + 40, used[i][2]);
		}
		FileOutputStream out = new FileOutputStream(new File(snap, "inofile"));
		out.write(b.array());
		out.close();
	}

	String run(String[] args) throws Exception {
		File out = new File(snap, "out");
		out.delete();
		String[] a = new String[args.length + 2];
		a[0] = "-o";
		a[1] = out.getPath();
		System.arraycopy(args, 0, a, 2, args.length);
		ChangedSince.main(a);
		return out.exists() ? new String(Files.readAllBytes(out.toPath())) : null;
	}

	@After
	public void clean() {
		new File(snap, "out").delete();
		new File(snap, "inofile").delete();
		new File(snap, "ref").delete();
		snap.delete();
	}

	@Test
	public void reportsInodesChangedAfterTheCutoff() throws Exception {
		inofile(new int[][] { { 10, 9000, 9000 }, { 96, 450, 1000 }, { 97, 300, 2000 }, { 98, 500, 3000 } });
		// With cutoff 2000, only inode 98 (mtime 3000) of inodes 96 to 98 is later.
		assertEquals("98\n", run(new String[] { "2000", "vol0", "cstest" }));
		File ref = new File(snap, "ref");
		ref.createNewFile();
		ref.setLastModified(400 * 1000L);
		// With -a and the reference's 400 seconds, the atimes 450 and 500 of inodes 96 and 98 are
		// later, and 300 is not.
		assertEquals("96\n98\n", run(new String[] { "-a", ref.getPath(), "vol0", "cstest" }));
		// An unparseable time and a missing snapshot both leave no output file, so run returns
		// null.
		assertEquals(null, run(new String[] { "-m", "soon", "vol0", "cstest" }));
		assertEquals(null, run(new String[] { "0", "vol0", "nosuch" }));
	}
}
