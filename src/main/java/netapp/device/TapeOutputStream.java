package netapp.device;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 *  The class implements an output stream which writes data
 *  directly to the device driver. This can be inefficient in cases where
 *  writes are very frequent. By setting up a buffered output stream around
 *  this output stream an application can write bytes to the underlying output
 *  stream without necessarily causing a call to the underlying system for
 *  each written byte.
 *  <p>
 *
 *
 */

public
class TapeOutputStream extends FileOutputStream {
  /* device */

  private Tape dev;

  /* jni function */

  private native int tapeWrite0(byte[] buf, int off, int len) throws IOException;
  
    /**
     * Write a single byte to tape.
     *
     * @param b the byte to write
     *
     * @exception IOException If there is a device error
     */
    public void write(int b) throws IOException {
    // Each single-byte write becomes its own driver call, which on tape usually means a one-byte
    // record.
    byte[] bArray = new byte[1];
    bArray[0] = (byte)b;
    write(bArray, 0, 1);
  }

    /**
     * Write all bytes of b to tape.
     *
     * @param b the data to write
     *
     * @exception IOException If there is a device error
     */
    public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * Write len bytes with specified offset.
   *
   * @param b the data to write
   * @param off offset in the data
   * @param len number of bytes to write
   *
   * @exception IOException If there is a device error;
   *            EOMException when nothing could be written
   */
  public void write(byte[] b, int off, int len) throws IOException
    {
	// A return of 0 means nothing was written and is treated as end of media. After a short
	// positive count the rest of the data is written by further driver calls.
	while (len > 0) {
	    int n = tapeWrite0(b,off,len);
	    if (n == 0)
		throw new EOMException("Out of tape");
	    if (n < 0)
		break;
	    off += n;
	    len -= n;
	}
    }

  /**
   * Close tape.
   *
   * @exception IOException If there is a device error
   */
  public void close() throws IOException  {
    // Closing the stream closes the whole Tape device.
    dev.close();
  }

    /**
     * Does nothing; the tape is closed through the Tape device.
     */
  protected void finalize() {}

  /**
   * Create a tape output stream.
   *
   * @param dev_ the tape device to write to
   *
   * @exception IOException If there is a device error
   */
  TapeOutputStream(Tape dev_) throws IOException {
    super(dev_.getFileDescriptor());
    dev = dev_;
  }
}
