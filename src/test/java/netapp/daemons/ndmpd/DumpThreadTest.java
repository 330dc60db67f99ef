/*
 * Runs DumpThread backups and recoveries against a Recorder, which keeps the file-history names,
 * node counts, seek requests and final outcome instead of sending them to a client. A backup
 * writes into an in-memory stream, and those bytes are replayed into recover, so the two halves
 * share only that byte array. The dump tests call DumpThread.ndmpOnOff(1) before starting a
 * thread. The tape helper points the netapp.tapedir property at a fresh directory before it
 * constructs and opens an NdmpdTape. The last two tests then drive NdmpdTape.seek and
 * MoveletInputStream positioning directly.
 */
package netapp.daemons.ndmpd;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/**
 * A backup of a directory through DumpThread and the host's dump engine, to a plain stream,
 * recovered into another directory.
 */
public class DumpThreadTest {

    /** Records what the dump reports instead of sending it to a client. */
    static class Recorder extends NdmpdServerIf {
	/**
	 * Filled from every fhAddDir batch in arrival order, keeping only ndmp_path1; the backup test
	 * expects bare names such as a.txt here.
	 */
	Vector names = new Vector();
	/**
	 * Sum of the lengths of all fhAddNode batches; the backup of src, sub and the two files is
	 * expected to total 4.
	 */
	int nodes;
	/**
	 * end stays null until finished or aborted sets it. seeks gains "offset+length " per request,
	 * so one request for everything from 0 reads "0+-1 ".
	 */
	String end, seeks = "";

	Recorder() {
	    super(null, null);
	}

	public void fhAddDir(NdmpFhDir[] d) {
	    for (int i = 0; i < d.length; i++)
		names.addElement(d[i].nfnptr.ndmp_path1);
	}

	public void fhAddNode(NdmpFhNode[] n) {
	    nodes += n.length;
	}

	public void logMessage(int code, int level, String msg) {
	}

	public void logLog(String msg) {
	}

	public void seek(long offset, long length) {
	    seeks += offset + "+" + length + " ";
	}

	/**
	 * Synchronized so the write to end and notifyAll happen under the monitor that waitEnd waits
	 * on.
	 */
	public synchronized void finished(String msg) {
	    end = "ok";
	    notifyAll();
	}

	public synchronized void aborted(int reason, String msg) {
	    end = "aborted " + reason + ": " + msg;
	    notifyAll();
	}

	/**
	 * Checks end before each wait, so a callback that came before the call is not missed. It gives
	 * up after 100 waits of 100 ms, about 10 s, and then returns null, so a dump that never ends
	 * fails the assertEquals instead of hanging the test.
	 */
	synchronized String waitEnd() throws InterruptedException {
	    for (int i = 0; end == null && i < 100; i++)
		wait(100);
	    return end;
	}
    }

    private static void write(File f, String s) throws IOException {
	FileOutputStream o = new FileOutputStream(f);
	o.write(s.getBytes());
	o.close();
    }

    private static DumpThread thread(Recorder r) {
	// init must come before backup or recover so that the thread's callbacks reach this recorder.
	DumpThread t = new DumpThread();
	t.init(r);
	return t;
    }

    /** Drive n in a tape directory of its own, holding these records, rewound. */
    private static NdmpdTape tape(int n, NdmpdMover m, String[] records) throws IOException {
	// Each call gets its own directory, holding an empty file rst{n} as the drive, so drives from
	// different tests never share a file.
	File dir = Files.createTempDirectory("ndmp-tape").toFile();
	new FileOutputStream(new File(dir, "rst" + n)).close();
	System.setProperty("netapp.tapedir", dir.getPath());
	NdmpdTape t = new NdmpdTape(m);
	t.open("rst" + n + "a", 1);
	// Each write here is one record of that string's length; the rewind afterwards leaves the
	// drive at the first record.
	for (int i = 0; i < records.length; i++)
	    t.getOutputStream().write(records[i].getBytes());
	t.mtio("rewind", null);
	return t;
    }

    @Test
    public void backupAndRecoverADirectory() throws Exception {
	DumpThread.ndmpOnOff(1);
	File src = Files.createTempDirectory("ndmp-src").toFile();
	File dst = Files.createTempDirectory("ndmp-dst").toFile();
	new File(src, "sub").mkdir();
	write(new File(src, "a.txt"), "alpha");
	write(new File(src, "sub/b.txt"), "beta beta");
	new File(src, "sub/b.txt").setExecutable(true);

	Recorder r = new Recorder();
	Properties env = new Properties();
	env.put("NDMP_VERSION", "3");
	env.put("FILESYSTEM", src.getPath());
	env.put("HIST", "y");
	// The whole backup image collects here; recover later reads a copy of these exact bytes.
	ByteArrayOutputStream tape = new ByteArrayOutputStream();
	thread(r).backup(env, tape);
	assertEquals("ok", r.waitEnd());
	assertTrue(r.names.contains("a.txt"));
	assertTrue(r.names.contains("b.txt"));
	assertEquals(4, r.nodes);
	assertEquals(0, tape.size() % 10240);		// whole records

	r = new Recorder();
	env = new Properties();
	env.put("NDMP_VERSION", "3");
	NdmpdFileInfo all = new NdmpdFileInfo();
	// Selecting "/" with an empty newFilename puts the dumped tree directly under dst, where the
	// checks below look for a.txt and sub/b.txt.
	all.originalFilename = "/";
	all.destinationPath = dst.getPath();
	all.newFilename = "";
	thread(r).recover(env, new ByteArrayInputStream(tape.toByteArray()), new NdmpdFileInfo[] {all});
	assertEquals("ok", r.waitEnd());
	assertEquals("0+-1 ", r.seeks);			// the data asked of a remote mover: all of it
	assertEquals("alpha", new String(Files.readAllBytes(new File(dst, "a.txt").toPath())));
	assertEquals("beta beta", new String(Files.readAllBytes(new File(dst, "sub/b.txt").toPath())));
	assertTrue(new File(dst, "sub/b.txt").canExecute());
	// Both times are divided by 1000, so only the whole seconds of the modification time must
	// match.
	assertEquals(new File(src, "a.txt").lastModified() / 1000, new File(dst, "a.txt").lastModified() / 1000);
    }

    @Test
    public void aMissingFilesystemAbortsTheBackup() throws Exception {
	DumpThread.ndmpOnOff(1);
	Recorder r = new Recorder();
	Properties env = new Properties();
	env.put("NDMP_VERSION", "2");
	env.put("FILESYSTEM", "/no/such/dir");
	thread(r).backup(env, new ByteArrayOutputStream());
	assertEquals("aborted 3: Dump aborted", r.waitEnd());
	r = new Recorder();
	// An empty selection aborts with the same reason 3 before any dump data is needed.
	thread(r).recover(env, new ByteArrayInputStream(new byte[0]), new NdmpdFileInfo[0]);
	assertEquals("aborted 3: No directories selected to restore", r.waitEnd());
    }

    @Test
    public void aSeekPastTheDataAnswersWhereTheTapeStopped() throws Exception {
	NdmpdTape t = tape(4, new NdmpdMover(new Recorder(), (short) 3), new String[] {"0123456789", "abcdefghij"});
	// The request runs past the 20 bytes written as two 10-byte records, so the answer is 20,
	// where the data ends, rather than 50.
	assertEquals(20, t.seek(0, 50, 10));		// two records, then the end of the data
	t.cleanup(true);
    }

    @Test
    public void aSeekToWhereTheMoverIsReadsOnAndASkipCountsItsBytes() throws Exception {
	NdmpdMover m = new NdmpdMover(new Recorder(), (short) 3);
	// A record size of 10 while the first two records hold 7 and 3 bytes makes the stream deal
	// with records shorter than that size.
	m.setRecordSize(10);
	NdmpdTape t = tape(6, m, new String[] {"abcdefg", "hij", "0123456789", "klmnopqrst"});
	MoveletInputStream in = (MoveletInputStream) m.getMoveletInputStream();
	// Caps the bytes the stream will hand out at 100; after 23 are consumed, 77 remain.
	in.setReadLen(100);
	byte[] b = new byte[10];
	assertEquals(7, in.read(b, 0, 7));		// a short record
	in.setReadOffset(7);				// a seek to where the stream is
	assertEquals(3, in.read(b, 0, 3));
	assertEquals("hij", new String(b, 0, 3));
	// Reads "012" from the third record, which leaves its other 7 bytes buffered for the skip.
	// Position becomes 7 + 3 + 3 + 10 = 23.
	assertEquals(3, in.read(b, 0, 3));
	assertEquals(10, in.skip(10));			// 7 buffered, 3 of the next record
	assertEquals(23, in.getPosition());
	assertEquals(77, in.getBytesLeftToRead());
	t.cleanup(true);
    }
}
