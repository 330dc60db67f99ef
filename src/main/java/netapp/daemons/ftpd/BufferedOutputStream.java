package netapp.daemons.ftpd;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Unsynchronized buffering: count is the number of pending bytes in buf and stays between 0 and
 * buf.length.
 */
public final class BufferedOutputStream extends FilterOutputStream {
  private void flushBuffer() throws IOException {
    if (count > 0) {
      out.write(buf, 0, count);
      count = 0;
    }
  }

  public void write(int b) throws IOException {
    // Flush only when full, so a write never overruns buf.
    if (count >= buf.length) {
      flushBuffer();
    }
    buf[count++] = (byte)b;
  }

  public void write(byte b[], int off, int len) throws IOException {
    // A write at least as large as the buffer goes straight through after pending bytes, keeping
    // output order.
    if (len >= buf.length) {
      /* If the request length exceeds the size of the output buffer,
	 flush the output buffer and then write the data directly.
	 In this way buffered streams will cascade harmlessly. */
      flushBuffer();
      out.write(b, off, len);
      return;
    }
    // With a 512-byte buffer holding 500 bytes, a 20-byte write flushes first so the copy fits.
    if (len > buf.length - count) {
      flushBuffer();
    }
    System.arraycopy(b, off, buf, count, len);
    count += len;
  }

  public void flush() throws IOException {
    flushBuffer();
    out.flush();
  }

  public BufferedOutputStream(OutputStream out, int size) {
    super(out);
    buf = new byte[size];
  }

  public BufferedOutputStream(OutputStream out) {
    this(out, 512);
  }

  protected byte buf[];
  protected int count;
}
