package netapp.onc.rpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes XDR values as one record: markStartRec begins it, markEndRec
 * sends it as a single last fragment (mark word 0x80000000 | length, then
 * the body) and flushes. A null array or string is written as empty.
 */
public class XDRRMOutputStream
{
	private OutputStream out;
	/**
	 * The whole record is buffered, since its length goes in the mark ahead of the body.
	 */
	private ByteArrayOutputStream rec = new ByteArrayOutputStream();
	private static final byte[] zero = new byte[4];

	public XDRRMOutputStream(OutputStream out)
	{
		this.out = out;
	}

	public void close()
		throws IOException
	{
		out.close();
	}

	public void markStartRec()
	{
		rec.reset();
	}

	public void markEndRec()
		throws IOException
	{
		byte[] mark = new byte[4];
		// e.g. a 12-byte body gives mark 0x8000000C.
		put(mark, 0x80000000 | rec.size());
		out.write(mark);
		rec.writeTo(out);
		out.flush();
		// A following record starts empty even without markStartRec.
		rec.reset();
	}

	private static void put(byte[] b, int v)
	{
		b[0] = (byte)(v >>> 24);
		b[1] = (byte)(v >>> 16);
		b[2] = (byte)(v >>> 8);
		b[3] = (byte)v;
	}

	public void putLong(int v)
	{
		// write keeps only the low eight bits of each call, so this writes high byte first.
		rec.write(v >>> 24);
		rec.write(v >>> 16);
		rec.write(v >>> 8);
		rec.write(v);
	}

	public void putByte(byte v)
	{
		putLong(v & 0xff);
	}

	public void putShort(short v)
	{
		putLong(v & 0xffff);
	}

	public void putHyper(long v)
	{
		putLong((int)(v >>> 32));
		putLong((int)v);
	}

	/**
	 * Fixed length opaque: count bytes, padded to a whole word.
	 */
	public void putFixedLenBytes(byte[] b, int count)
	{
		if (b == null)
			count = 0;
		// With null, count is 0, so zero is only a placeholder source.
		rec.write(b == null ? zero : b, 0, count);
		// e.g. count 6 writes 2 zero bytes.
		rec.write(zero, 0, (4 - (count & 3)) & 3);
	}

	public void putBytes(byte[] b, int count)
	{
		if (b == null)
			count = 0;
		putLong(count);
		putFixedLenBytes(b, count);
	}

	public void putBytes(byte[] b)
	{
		putBytes(b, b == null ? 0 : b.length);
	}

	public void putString(String s)
	{
		// Uses the platform's default charset, as getString does.
		putBytes(s == null ? null : s.getBytes());
	}
}
