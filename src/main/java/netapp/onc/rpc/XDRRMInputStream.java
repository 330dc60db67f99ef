package netapp.onc.rpc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads XDR values from a stream of records in record marking: each
 * fragment starts with a word holding its length, the high bit set on the
 * last fragment of a record. Reading past the end of a record throws
 * XDRRMException; the end of the stream throws EOFException.
 */
public class XDRRMInputStream
{
	private InputStream in;
	private int left;		/* bytes left in the current fragment */
	private boolean last;		/* the current fragment ends the record */
	private boolean inRecord;	/* a record mark has been read */
	/**
	 * Scratch for marks, values and padding; at most four bytes are used.
	 */
	private byte[] word = new byte[8];

	public XDRRMInputStream(InputStream in)
	{
		this.in = in;
		left = 0;
		last = false;
		inRecord = false;
	}

	public void close()
		throws IOException
	{
		in.close();
	}

	/**
	 * Skips what is left of the current record, so the next read starts
	 * a new one.
	 */
	public void resetStream()
		throws IOException
	{
		// Nothing is done unless a mark has been read; ends at the end of the last fragment.
		while (inRecord && (left > 0 || !last)) {
			if (left == 0) {
				nextFragment();
				continue;
			}
			// skip may return 0 before the end, so one read() tells a stall from end of stream.
			long n = in.skip(left);
			if (n <= 0) {
				if (in.read() < 0)
					throw new EOFException("End of stream");
				n = 1;
			}
			left -= (int)n;
		}
		inRecord = false;
		left = 0;
		last = false;
	}

	private void nextFragment()
		throws IOException
	{
		readFully(word, 0, 4, true);
		int mark = word(word, 0);
		inRecord = true;
		// e.g. mark 0x80000010 is a last fragment of 16 bytes.
		last = (mark & 0x80000000) != 0;
		left = mark & 0x7fffffff;
	}

	/**
	 * raw reads ignore fragment bounds, for the mark itself; other reads cross into later
	 * fragments and fail past the last one.
	 */
	private void readFully(byte[] b, int off, int len, boolean raw)
		throws IOException
	{
		while (len > 0) {
			if (!raw) {
				// A zero-length fragment is passed over by reading the next mark.
				while (left == 0) {
					if (last)
						throw new XDRRMException("Read past the end of the record");
					nextFragment();
				}
			}
			int n = in.read(b, off, raw ? len : Math.min(len, left));
			if (n < 0)
				throw new EOFException("End of stream");
			if (!raw)
				left -= n;
			off += n;
			len -= n;
		}
	}

	private static int word(byte[] b, int off)
	{
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
			| ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public int getLong()
		throws IOException
	{
		readFully(word, 0, 4, false);
		return word(word, 0);
	}

	public byte getByte()
		throws IOException
	{
		// Bytes and shorts travel as full words; only the low bits are kept.
		return (byte)getLong();
	}

	public short getShort()
		throws IOException
	{
		return (short)getLong();
	}

	public long getHyper()
		throws IOException
	{
		// The low word is masked so its sign does not spread into the high half.
		long hi = getLong();
		return (hi << 32) | (getLong() & 0xffffffffL);
	}

	/**
	 * Fixed length opaque: n bytes, padded to a whole word.
	 */
	public byte[] getBytes(int n)
		throws IOException
	{
		if (n < 0)
			throw new XDRRMException("Bad opaque length " + n);
		byte[] b = new byte[n];
		readFully(b, 0, n, false);
		// e.g. n 5 gives pad 3, n 8 gives 0.
		int pad = (4 - (n & 3)) & 3;
		readFully(word, 0, pad, false);
		return b;
	}

	/**
	 * Variable length opaque: a length word, then the bytes.
	 */
	public byte[] getBytes()
		throws IOException
	{
		int n = getLong();
		// In the last fragment a length beyond what is left cannot be met, so it fails before
		// allocating n bytes.
		if (n < 0 || (last && n > left))
			throw new XDRRMException("Bad opaque length " + n);
		return getBytes(n);
	}

	public String getString()
		throws IOException
	{
		// Uses the platform's default charset.
		return new String(getBytes());
	}
}
