/*
 * Exercises the filestats scanner over temporary inode files. Select expressions are parsed,
 * evaluated per inode and printed fully parenthesized, and bad expressions parse to null. The
 * size, age, uid and gid tables must hold cumulative counts and KB. Quotlike sizes get their own
 * limits, and a bad size list drops the size table. A missing snapshot raises ScannerException,
 * and the options of one main run must not reach the next.
 */
package netapp.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import netapp.util.InodeFile;
import netapp.util.Pairs;

import org.junit.Test;

// The select expressions and the filestats totals over a made-up inode file
public class DiskUsageTest {

	// records: inode 0 unused, then {uid, size, blocks, mtime}
	static InodeFile inodes(long[][] files) throws Exception {
		// Each record is 128 little-endian bytes, after a zeroed record for inode 0. It holds the
		// type at byte 1, mode 0644 at 2, uid at 8, gid 4711 at 12, the size's low and high words
		// at 16 and 20, blocks at 24 and mtime at 40.
		File f = File.createTempFile("inofile", null);
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[128]);
		for (int i = 0; i < files.length; i++) {
			ByteBuffer b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
			b.put(1, (byte) InodeFile.WAFL_TYPE_REGULAR);
			b.putShort(2, (short) 0644);
			b.putInt(8, (int) files[i][0]);
			b.putInt(12, 4711);
			b.putInt(16, (int) files[i][1]);
			b.putInt(20, (int) (files[i][1] >>> 32));
			b.putInt(24, (int) files[i][2]);
			b.putInt(40, (int) files[i][3]);
			out.write(b.array());
		}
		out.close();
		return new InodeFile(f.getPath(), false);
	}

	static ParseNode parse(String expr) {
		return new Parser(new Tokenizer(expr)).parse();
	}

	@Test
	public void selectExpressionIsEvaluatedPerInode() throws Exception {
		InodeFile f = inodes(new long[][] { { 4242, 5L << 32, 3, 100 }, { 4243, 500, 1, 100 } });
		ParseNode n = parse("({size} / 2 > 1000) && {uid} != 4243");
		// The first readNext passes inode 0 and the second reaches the first file. Its size
		// 5*2^32, halved, exceeds 1000 and its uid 4242 is not 4243, so the result is 1; the next
		// file's 500/2 = 250 fails.
		f.readNext();
		f.readNext();
		assertEquals(1, n.evaluate(f).l);	// 64-bit size, halves read as one
		f.readNext();
		assertEquals(0, n.evaluate(f).l);
		StringWriter w = new StringWriter();
		n.print(new PrintWriter(w, true));
		assertEquals("(((size / 2) > 1000) && (uid != 4243))", w.toString());
	}

	@Test
	public void badExpressionDoesNotParse() {
		assertNull(parse("{size} > "));
		assertNull(parse("&& 3"));
	}

	@Test
	public void valueOpWithoutRightSideDoesNotParse() {
		assertNull(parse("{size} +"));
	}

	@Test
	public void tableTotalsAreCumulativeAndSortedBySpace() throws Exception {
		// The "now" files are 0 days old and the "old" ones 40 days, beyond both the 1D and 30D
		// limits.
		long old = System.currentTimeMillis() / 1000 - 40 * 86400;
		long now = System.currentTimeMillis() / 1000;
		InodeFile f = inodes(new long[][] {
			{ 4242, 500, 1, now }, { 4243, 20000, 5, old }, { 4243, 3000000, 733, old }, { 4242, 100, 1, now } });
		StringWriter w = new StringWriter();
		Scanner s = new Scanner(f, new PrintWriter(w, true), "vol1", "s1");
		Pairs p = new Pairs();
		p.set("sizes", "1K,1M");
		p.set("ages", "1D,30D");
		p.set("select", "{size} > 200");
		DiskUsage.agetype = DiskUsage.AGE_MTIME;
		assertTrue(s.configure(p));
		s.run();
		s.printResultsTable();
		String out = w.toString();
		// The select drops the 100-byte file, so 3 of the 5 inodes (inode 0 included) are counted,
		// with 500+20000+3000000 = 3020500 bytes. KB is blocks times 4: (1+5+733)*4 = 2956.
		assertTrue(out, out.contains("VOL:vol1:s1\nINODES:5\nCOUNTED_INODES:3\nTOTAL_BYTES:3020500\nTOTAL_KB:2956\n"));
		assertTrue(out, out.contains("SIZE:1024:1:4\nSIZE:1048576:2:24\nSIZE:MAX:3:2956\n"));
		assertTrue(out, out.contains("AGE(MTIME):86400:1:4\nAGE(MTIME):2592000:1:4\nAGE(MTIME):MAX:3:2956\n"));
		assertTrue(out, out.contains("UID:4243:2:2952\nUID:4242:1:4\nGID:4711:3:2956\n"));
	}

	// quotlike: each new size gets a limit of its own, in bytes like the given ones
	@Test
	public void dynamicSizeLimitsAreInBytes() throws Exception {
		StringWriter w = new StringWriter();
		Scanner s = new Scanner(inodes(new long[][] { { 4242, 3000, 1, 0 }, { 4242, 9000, 3, 0 } }),
			new PrintWriter(w, true), "vol0", "s");
		Pairs p = new Pairs();
		p.set("quotlike", "on");
		p.set("sizes", "1K,1M");
		assertTrue(s.configure(p));
		s.run();
		s.printResultsTable();
		// Each file's size, rounded up to whole 4096-byte units (3000 to 4096 and 9000 to 12288),
		// becomes a limit of its own, and the counts stay cumulative.
		assertTrue(w.toString(), w.toString().contains("SIZE:1024:0:0\nSIZE:4096:1:4\nSIZE:12288:2:16\nSIZE:1048576:2:16\nSIZE:MAX:2:16\n"));
	}

	@Test
	public void badSizeListDropsTheSizeTable() throws Exception {
		StringWriter w = new StringWriter();
		Scanner s = new Scanner(inodes(new long[][] { { 4242, 10, 1, 0 } }), new PrintWriter(w, true), "vol0", "s");
		Pairs p = new Pairs();
		p.set("sizes", "1K,lots");
		assertTrue(s.configure(p));
		s.run();
		s.printResultsHTML();
		assertTrue(w.toString(), w.toString().contains("<br>COUNTED_INODES=1"));
		assertTrue(w.toString(), !w.toString().contains("FILE SIZE"));
	}

	@Test(expected = ScannerException.class)
	public void missingSnapshotIsRefused() throws Exception {
		DiskUsage.scanThis(new Pairs(), System.out);
	}

	// jsh runs every filestats in one JVM: a run's -g and -c must not reach the next run
	@Test
	public void eachRunStartsFromTheDefaults() {
		// The options -g m and -c 2 set mtime ages and a debug count; the second run, given no
		// arguments, must be back at ATIME and -1.
		DiskUsage.main(new String[] { "-g", "m", "-c", "2" });
		DiskUsage.main(new String[0]);
		assertEquals(DiskUsage.AGE_ATIME, DiskUsage.agetype);
		assertEquals(-1, DiskUsage.debugcnt);
	}
}
