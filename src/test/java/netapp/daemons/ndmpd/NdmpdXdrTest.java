/*
 * Round-trips values through XDR record marking: NdmpdOutput frames each record between
 * markStartRec and markEndRec behind a 4-byte mark, and NdmpdInput.resetStream steps to the next
 * record, whose getters read only inside it. The tests cover a record split into two fragments,
 * skipping unread data, the end of the stream, and a length word larger than its record.
 */
package netapp.daemons.ndmpd;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import netapp.onc.rpc.XDRRMException;
import org.junit.Test;

/** NDMP messages go over XDR with record marking (NdmpdOutput writes, NdmpdInput reads). */
public class NdmpdXdrTest {

    /**
     * Appends one record holding value to b, which out also writes to, and returns every byte of
     * b, so any earlier records come first.
     */
    private static byte[] record(NdmpdOutput out, ByteArrayOutputStream b, int value) throws Exception {
	out.markStartRec();
	out.putLong(value);
	out.markEndRec();
	return b.toByteArray();
    }

    @Test
    public void valuesSurviveARoundTripSplitOverFragments() throws Exception {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	NdmpdOutput out = new NdmpdOutput(null, b);
	out.markStartRec();
	out.putLong(-5);
	out.putShort((short) -1);
	out.putHyper(0x123456789abcdefL);
	out.putString("nrst0a");
	out.putBytes(new byte[] {1, 2, 3, 4, 5}, 3);
	out.putFixedLenBytes(new byte[] {9, 8}, 2);
	out.putString(null);
	out.markEndRec();
	byte[] rec = b.toByteArray();
	int len = rec.length - 4;
	// The mark's high bit flags the last fragment; the low 31 bits give the body length, without
	// the 4 mark bytes.
	assertEquals(0x80000000 | len, ((rec[0] & 0xff) << 24) | ((rec[1] & 0xff) << 16) | ((rec[2] & 0xff) << 8) | (rec[3] & 0xff));
	// Every XDR item is padded to 4 bytes, so the body is a multiple of 4.
	assertEquals(0, len % 4);
	assertEquals(0xffff, rec[4 + 7] & 0xff | (rec[4 + 6] & 0xff) << 8);	// a short is a zero-extended word

	// send the same body as two fragments, the first without the last-fragment bit
	ByteArrayOutputStream split = new ByteArrayOutputStream();
	// The first fragment has its last-fragment bit clear and carries the first 8 body bytes: the
	// int and the short.
	split.write(new byte[] {0, 0, 0, 8});
	split.write(rec, 4, 8);
	int rest = len - 8;
	// The body is 4 + 4 + 8 + 12 (string) + 8 (3 bytes padded) + 4 (2 fixed bytes padded) + 4
	// (null string) = 44, so rest is 36 and fits in the low byte of the mark.
	split.write(new byte[] {(byte) 0x80, 0, 0, (byte) rest});
	split.write(rec, 12, rest);
	NdmpdInput in = new NdmpdInput(null, new ByteArrayInputStream(split.toByteArray()));
	in.resetStream();
	assertEquals(-5, in.getLong());
	assertEquals((short) -1, in.getShort());
	assertEquals(0x123456789abcdefL, in.getHyper());
	assertEquals("nrst0a", in.getString());
	assertArrayEquals(new byte[] {1, 2, 3}, in.getBytes());
	assertArrayEquals(new byte[] {9, 8}, in.getBytes(2));
	// A null string was written as a zero length and reads back as an empty string.
	assertEquals("", in.getString());
	try {
	    // The record is used up, so another read raises XDRRMException.
	    in.getLong();
	    fail("read past the record");
	} catch (XDRRMException e) {
	}
    }

    @Test
    public void resetSkipsTheRestOfARecordAndEndOfStreamIsEof() throws Exception {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	NdmpdOutput out = new NdmpdOutput(null, b);
	out.markStartRec();
	out.putLong(1);
	out.putLong(2);
	out.putLong(3);
	out.markEndRec();
	// b already holds the record 1, 2, 3, so the stream carries two records: that one, then 42.
	NdmpdInput in = new NdmpdInput(null, new ByteArrayInputStream(record(out, b, 42)));
	in.resetStream();
	assertEquals(1, in.getLong());
	// Skips the unread 2 and 3 and lands on the record holding 42.
	in.resetStream();
	assertEquals(42, in.getLong());
	// No record follows, so reading must end in EOFException, not in a bad-record exception.
	in.resetStream();
	try {
	    in.getLong();
	    fail("no more records");
	} catch (XDRRMException e) {
	    fail("end of stream is not a bad record");
	} catch (EOFException e) {
	}
    }

    @Test
    public void aLengthBeyondTheRecordIsABadRecord() throws Exception {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	NdmpdOutput out = new NdmpdOutput(null, b);
	NdmpdInput in = new NdmpdInput(null, new ByteArrayInputStream(record(out, b, 1000)));
	in.resetStream();
	try {
	    // getString takes 1000 as its length, but the record has no bytes left, so the read fails
	    // as a bad record.
	    in.getString();
	    fail("opaque longer than its record");
	} catch (XDRRMException e) {
	}
    }
}
