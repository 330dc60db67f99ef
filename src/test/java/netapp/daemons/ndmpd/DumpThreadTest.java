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
	Vector names = new Vector();
	int nodes;
	String end;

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

	public synchronized void finished(String msg) {
	    end = "ok";
	    notifyAll();
	}

	public synchronized void aborted(int reason, String msg) {
	    end = "aborted " + reason + ": " + msg;
	    notifyAll();
	}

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
	DumpThread t = new DumpThread();
	t.init(r);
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
	all.originalFilename = "/";
	all.destinationPath = dst.getPath();
	all.newFilename = "";
	thread(r).recover(env, new ByteArrayInputStream(tape.toByteArray()), new NdmpdFileInfo[] {all});
	assertEquals("ok", r.waitEnd());
	assertEquals("alpha", new String(Files.readAllBytes(new File(dst, "a.txt").toPath())));
	assertEquals("beta beta", new String(Files.readAllBytes(new File(dst, "sub/b.txt").toPath())));
	assertTrue(new File(dst, "sub/b.txt").canExecute());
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
	thread(r).recover(env, new ByteArrayInputStream(new byte[0]), new NdmpdFileInfo[0]);
	assertEquals("aborted 3: No directories selected to restore", r.waitEnd());
    }
}
