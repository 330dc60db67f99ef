package netapp.device;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * An input stream that reads directly from a tape device
 * through the device driver. Each read call is passed
 * on to the driver without buffering.
 *
 */
public
class TapeInputStream extends FileInputStream
{
  /* device */

  private Tape dev;

  /* tmp buffer */

  private byte[] temp = new byte[1];

  /* jni function */

  private native int  tapeRead0(byte[] buf, int off, int len) throws IOException;

    /**
     * Forward the call to read(byte[],offset,len).
     *
     * @param b destination buffer
     *
     * @exception IOException If there is a device error
     */
  public int read(byte[] b) throws IOException  {
    return read(b, 0, b.length);
  }

  /**
   * Reads up to len bytes of data from this input stream into an array of
   * bytes.
   *
   * @param b destination buffer
   * @param off offset in the buffer
   * @param len maximum number of bytes to read
   *
   * @return number of bytes read
   *
   * @exception IOException If there is a device error
   */
  public int read(byte[] b, int off, int len) throws IOException  {
    // The call goes straight to the driver without buffering. On tape, one call usually reads one
    // record, and a short len may not return a whole block.
    return tapeRead0(b, off, len);
  }

  /**
   * Reads one byte from the InputStream.
   *
   * @return the byte read, or -1 if nothing was read
   *
   * @exception IOException If there is a device error
   */
  public int read() throws IOException  {
    // A single byte is read through a one-byte call, which on tape may use up a whole record.
    if (read(temp, 0, 1) <= 0) {
      return -1;
    }
    return temp[0] & 0xff;
  }

  /**
   * Skip n bytes.
   *
   * @param n No of bytes to be skipped.
   *
   * @return Number of actually skipped bytes.
   *
   * @exception IOException If there is a device error
   */
  public long skip(long n) throws IOException {
    if (n <= 0) {
      return 0;
    }
    long remaining = n;
    // The skipped bytes are read and discarded, at most 1024 per call.
    int chunk = (int) Math.min(1024, remaining);
    byte[] buf = new byte[chunk];
    while (remaining > 0) {
      int cntrd = read(buf, 0, (int) Math.min(chunk, remaining));
      // A zero or negative result stops the loop, as at a file mark.
      if (cntrd <= 0) {
	break;
      }
      remaining -= cntrd;
    }
    return n - remaining;
  }

    /**
     * The call returns always 0.
     *
     * @return 0
     *
     * @exception IOException No exception will be thrown.
     */
    public int available() throws IOException { return 0; }

  /**
   * Close tape.
   */
  public void close() throws IOException  {
    // Closing the stream closes the whole Tape device and every other stream that uses it.
    dev.close();
  }

    /**
     * Does nothing; the tape is closed through the Tape device.
     */
  protected void finalize() {}

  /**
   * Create a tape input stream.
   *
   * @param dev_ the tape device to read from
   *
   * @exception IOException If there is a device error
   */
  TapeInputStream(Tape dev_) throws IOException {
    // The descriptor is shared with the Tape object and any other streams on it.
    super(dev_.getFileDescriptor());
    dev = dev_;
  }
}
