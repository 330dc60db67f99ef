/*
 * Runs Tape over plain files: each drive is a file rst{n} in the directory named by
 * netapp.tapedir, which names such as nrst1a or rst2l select. Each write is a record, the "eof"
 * attribute writes a filemark, and fsr, bsr, fsf, bsf and rewind move through records and marks. A
 * move that runs off either end throws IOException and leaves the undone count in "residual".
 * Rewinding and no-rewind names, read-only opening, busy drives and unknown names are also
 * covered.
 */
package netapp.device;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** A tape is a file of records and filemarks; positioning answers with residuals. */
public class TapeTest {

    @BeforeClass
    public static void tapeDir() throws IOException {
	// nanoTime gives the class its own directory. Drives 1–3 exist as empty files, and drive 5 is
	// left out for the missing-drive test.
	File dir = new File(System.getProperty("java.io.tmpdir"), "ndmp-tapes-" + System.nanoTime());
	dir.mkdirs();
	for (int i = 1; i <= 3; i++)
	    new FileOutputStream(new File(dir, "rst" + i)).close();
	System.setProperty("netapp.tapedir", dir.getPath());
    }

    @Test
    public void recordsFilemarksAndPositioning() throws IOException {
	Tape t = new Tape("nrst1a", 0);
	OutputStream out = t.getOutputStream();
	// Two records of 3 and 100 bytes; each write call makes its own record.
	out.write(new byte[] {1, 2, 3});
	out.write(new byte[100]);
	// A filemark, a 1-byte record and a second filemark follow.
	t.setAttribute("eof", new Integer(1));
	out.write(new byte[] {7});
	t.setAttribute("eof", new Integer(1));
	t.setAttribute("rewind", null);

	InputStream in = t.getInputStream();
	byte[] buf = new byte[1000];
	// A read returns at most one record, so a 1000-byte buffer gets only the 3 bytes.
	assertEquals(3, in.read(buf));
	assertEquals(2, buf[1]);
	// Skips the 100-byte record, so the next read meets the filemark, returns -1 and moves to file
	// 1.
	t.setAttribute("fsr", new Integer(1));
	assertEquals(-1, in.read(buf));			// the filemark
	assertEquals(new Integer(1), t.getAttribute("file_no"));
	assertEquals(1, in.read(buf));
	assertEquals(7, buf[0]);

	// bsf steps back over the first filemark, and fsf crosses it again, so the 1-byte record is
	// read once more.
	t.setAttribute("bsf", new Integer(1));		// back before the first filemark
	t.setAttribute("fsf", new Integer(1));
	assertEquals(1, in.read(buf));
	try {
	    // Only the second filemark lies ahead: one of the three is crossed, so 2 stay undone.
	    t.setAttribute("fsf", new Integer(3));	// one filemark left, then the end of data
	    fail("spaced past the data");
	} catch (IOException e) {
	    assertEquals(new Integer(2), t.getAttribute("residual"));
	}
	try {
	    // The drive now sits at the end of the data, where a read throws EOFException instead of
	    // returning -1.
	    in.read(buf);
	    fail("read past the data");
	} catch (EOFException e) {
	}
	t.setAttribute("rewind", null);
	try {
	    // At the start nothing can be backed over, so the whole count of 1 is the residual.
	    t.setAttribute("bsr", new Integer(1));
	    fail("backed over the beginning");
	} catch (IOException e) {
	    assertEquals(new Integer(1), t.getAttribute("residual"));
	}
	t.close();
	// A second close on the same tape must not throw.
	t.close();
    }

    @Test
    public void noRewindDeviceKeepsItsPositionAndWritingCutsTheRest() throws IOException {
	// The name without the leading n opens drive 2; three 1-byte records follow.
	Tape t = new Tape("rst2l", 0);
	OutputStream out = t.getOutputStream();
	out.write(new byte[] {1});
	out.write(new byte[] {2});
	out.write(new byte[] {3});
	t.setAttribute("rewind", null);
	t.setAttribute("fsr", new Integer(1));
	t.close();
	t = new Tape("nrst2l", 0);			// the rewinding close left it at the start
	t.setAttribute("fsr", new Integer(1));
	t.getOutputStream().write(new byte[] {9});	// overwrites record 2 and drops record 3
	t.close();
	t = new Tape("nrst2l", Tape.TAPE_READ_ONLY);	// no rewind: still after record 2
	// One fsr plus one written record leaves the drive after block 2.
	assertEquals(new Integer(2), t.getAttribute("block_no"));
	t.setAttribute("rewind", null);
	byte[] buf = new byte[10];
	InputStream in = t.getInputStream();
	assertEquals(1, in.read(buf));
	assertEquals(1, in.read(buf));
	// The second record now holds the 9 that overwrote it.
	assertEquals(9, buf[0]);
	try {
	    in.read(buf);
	    fail("record 3 is gone");
	} catch (EOFException e) {
	}
	try {
	    // A tape opened read-only refuses an output stream.
	    t.getOutputStream();
	    fail("read only");
	} catch (IOException e) {
	}
	t.close();
    }

    @Test
    public void missingTapesAndBusyDrives() throws IOException {
	// No file rst5 exists, so drive 5 has no info; rst3 does.
	assertNull(Tape.getInfo("nrst5a"));
	assertNotNull(Tape.getInfo("nrst3a"));
	try {
	    new Tape("nrst5a", 0);
	    fail("no such drive");
	} catch (IOException e) {
	}
	try {
	    new Tape("sd0", 0);
	    fail("not a tape name");
	} catch (IOException e) {
	}
	Tape t = new Tape("nrst3a", 0);
	try {
	    // rst3h selects the same drive 3 as nrst3a, which is still open, so this open fails;
	    // finally frees the drive.
	    new Tape("rst3h", 0);
	    fail("drive in use");
	} catch (IOException e) {
	} finally {
	    t.close();
	}
	try {
	    // Opening mc0 as a SCSI device throws DeviceNotFoundException.
	    new Scsi("mc0");
	    fail("no SCSI devices here");
	} catch (DeviceNotFoundException e) {
	}
    }
}
