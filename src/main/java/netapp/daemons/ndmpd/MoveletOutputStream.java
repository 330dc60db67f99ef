package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.OutputStream;

import netapp.device.EOMException;

/**
 * The {@link MoveletInputStream}, and {@link MoveletOutputStream} hide the physical NDMPD streams
 * (tape drive and memory-based in and out streams) from movelets that
 * do not need details about changes in tape status in order to complete their
 * tasks. <p>
 * 
 * The {@link MoveletInputStream} and {@link MoveletOutputStream} get and supply information to
 * NDMPD about stream changes.  They also assist in the handling of stream-based
 * events such as window and record-size changes.
 *
 */

class MoveletOutputStream extends OutputStream {

  private NdmpdMover ndmpdMover;
  private NdmpdTape ndmpdTape;
  private NdmpdServerIf ndmpdServerIf;
  private OutputStream output;
		
  private long position;
	
  /* this stores the window of valid write locations */
  private long windowOffset;
  private long windowLen;
	
	
  private boolean abortflag;
  private String abortString;
	
  protected OutputStream getOutputStream() {
    return this.output;
  }
	
  protected OutputStream getTapeOutputStream() {
    if (this.ndmpdTape == null)
      return null;
    return this.ndmpdTape.getOutputStream();
  }

  protected void setOutputStream(OutputStream o, NdmpdTape tape) {
    this.output = o;
    this.ndmpdTape = tape;

    // The record buffer is made only for a tape and only while empty, so buffered output is never
    // lost.
    if (count == 0 && tape != null) {
      buf = new byte[ndmpdMover.getRecordSize()];
    }


  }

  protected synchronized void abort(int cerror, String reason) {
    if (aborted()) return;

    ndmpdMover.setHaltReason(cerror);
    abortString = reason;

    // state 4: halted
    if (ndmpdMover.setState(NdmpdMover.STATE_HALTED)) {
      try {
	ndmpdServerIf.moverHalted(cerror, abortString);
      }
      catch (IOException e) {}
    }

    // this must be set last: buffered i/o may refer to abortString
    abortflag = true;
  }

	
  protected boolean aborted() { 
    return abortflag; 
  }
	
	
  // returns the total number of bytes written out of the buffer by this session.
  protected long getDataWritten() {
    return position - this.count;
  }
	
	
  protected long getPosition() {
    return this.position;
  }
	
	
  protected void setPosition(long pos) {
    this.position = pos;
  }
	
	
  protected void setWindowOffset(long off) {
    this.windowOffset = off;
  }
	
  protected long getWindowOffset() {
    return this.windowOffset;
  }
	
  protected void setWindowLen(long len) {
    this.windowLen = len;
  }
	
  protected long getWindowLen() {
    return this.windowLen;
  }
	
  protected int getRecordSize() {
    return ndmpdMover.getRecordSize();
  }
	
  protected void setRecordSize(int n) {
    if (count == 0 && n > 0) {
      buf = new byte[n];
    }
  }
	
	
	
  protected void streamPaused(int reason) {
    streamPaused(reason, 0);
  }
	
	
  protected void streamPaused(int reason, long position) {
    try {
      ndmpdMover.setStreamUser(Thread.currentThread());
      // state 3: paused
      ndmpdMover.setState(NdmpdMover.STATE_PAUSED);
      // reason 3: seek
      if (reason == NdmpdMover.PR_SEEK)
	ndmpdServerIf.moverPausedSeek(position);
      else ndmpdServerIf.moverPaused(reason);
      ndmpdMover.setPauseReason(reason);
      // Waits until another thread moves the mover out of state 3; the finally clears the
      // interrupt flag.
      while (ndmpdMover.getState() == NdmpdMover.STATE_PAUSED) {
	Thread.sleep(120000);
      }
    }
    catch (IOException e) {
      abort(7,
	    "I/O error returned from NdmpdServerIf");
    }
    catch (Exception e) {
    }
    finally {
      ndmpdMover.setPauseReason(NdmpdMover.PR_NA);	
      Thread.interrupted();
    }
  }
	
	
  protected boolean windowOverflow(int n) {
    // A negative windowLen, the default from the constructor, means no window limit.
    if (windowLen < 0)
      return false;
			
    if (position + n > (windowOffset + windowLen)) {
      return true;
    }
    return false;
  }
	

  /**
   * Flush the internal buffer, padding a partial record with zeros
   */
  private void flushBuffer() throws IOException {
    if (this.count == 0) return;
    else if (this.count > 0 && this.count != buf.length) {
      // A partial record is padded with zeros to full size, and position counts the padding; for
      // example, with count 100 of 512, position grows by 412.
      int pad = this.count;
      while (pad < buf.length) {
	buf[pad++] = 0;
      }
      position += buf.length - count;
      count = buf.length;
    }

    // Only whole records reach the device.
    output.write(buf, 0, buf.length);
    count = 0;
  }
	

  /**
   * Writes the specified byte to the buffered output stream.
   *
   * @param      b   the byte to be written.
   * @exception  IOException  if an I/O error occurs.
   */
  public void write(int b) throws IOException {
    boolean finished = false;
    while (!finished) {
      if (aborted()) throw new IOException(abortString);
      try {
	if (count >= buf.length) 
	  flushBuffer();
	// A window that would overflow pauses with reason 5 and retries once the window moves.
	if (windowOverflow(1)) {
	  // pause reason 5: end of window
	  streamPaused(NdmpdMover.PR_EOW, position);
	  continue;
	}
	buf[count++] = (byte) b;
	position++;
	finished = true;
      }
      catch (EOMException e) {
	// pause reason 1: end of media
	streamPaused(NdmpdMover.PR_EOM);
      }
      catch (IOException e) {
	abort(NdmpdMover.HR_INTER_ERROR,
	      "MoveletOutput: error writing to backup device");
	throw e;
      }
      catch (NullPointerException e) {
	abort(NdmpdMover.HR_INTER_ERROR,
	      "MoveletOutput: backup device not opened and/or record size not set.  Maybe use 63KB?");
	throw new IOException(this.abortString);
      }
    }

    if (aborted()) throw new IOException(abortString);
  }

  /**
   * Writes all bytes of the specified byte array to the buffered
   * output stream; same as <code>write(b, 0, b.length)</code>.
   *
   * @param      b     the data.
   * @exception  IOException  if an I/O error occurs.
   *             when stream is already closed.
   */
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public void write(byte b[], int off, int len) throws IOException {
    boolean finished = false;
    while (!finished) {
      if (aborted()) throw new IOException(abortString);

      try {
	if (count >= buf.length) 
	  flushBuffer();
	// Copies in record-sized pieces; the window is checked before each piece and a pause restarts
	// the inner loop.
	while (len >= buf.length - count) {
	  int cnt = buf.length - count;
	  if (windowOverflow(cnt)) {
	    streamPaused(NdmpdMover.PR_EOW, position);
	    continue;
	  }

	  // The request length exceeds the free space of the output buffer
	  if (count != 0) { 
	    // Fill the output buffer, then flush it
	    System.arraycopy(b, off, buf, count, cnt);

	    count += cnt;
	    position +=cnt;
	    off += cnt;
	    len -= cnt;
	    flushBuffer();
	  } else {
	    // Just write to the underlying output stream
	    output.write(b, off, cnt); 
	    off +=cnt;
	    len -=cnt;
	    position +=cnt;
	  }
	}
	if (len > 0) {
	  if (windowOverflow(len)) {
	    streamPaused(NdmpdMover.PR_EOW, position);
	    continue;
	  }
	  System.arraycopy(b, off, buf, count, len);
	  count += len;
	  position += len;
	}
	finished = true;
      }
      catch (EOMException e) {
	streamPaused(NdmpdMover.PR_EOM);
      }
      catch (IOException e) {
	abort(NdmpdMover.HR_INTER_ERROR,
	      "MoveletOutput: error writing to backup device");
	throw e;
      }
      catch (NullPointerException e) {
	abort(NdmpdMover.HR_INTER_ERROR,
	      "MoveletOutput: backup device not opened and/or record size not set.  Maybe use 63KB?");
	throw new IOException(this.abortString);
      }
    }
    if (aborted()) throw new IOException(abortString);
  }


  /**
   * Flushes this buffered output stream. This forces any buffered 
   * output bytes to be written out to the underlying output stream.
   *
   * @exception  IOException  if an I/O error occurs.
   */
  public void flush() throws IOException {
    boolean finished = false;
	
    while (!finished) {
      if (aborted()) throw new IOException(abortString);
      try {
	flushBuffer();
	finished = true;
      }
      catch (EOMException e) {
	streamPaused(NdmpdMover.PR_EOM);
      }
      catch (IOException e) {
	abort(NdmpdMover.HR_INTER_ERROR,
	      "MoveletOutput: error flushing to backup device");
	throw e;
      }
      catch (NullPointerException e) {
	abort(NdmpdMover.HR_INTER_ERROR,
	      "MoveletOutput: backup device not opened and/or record size not set.  Maybe use 63KB?");
	throw new IOException(this.abortString);
      }
    }
    if (aborted()) throw new IOException(abortString);
  }
	
  /**
   * Closes this output stream: flushes the buffer and halts the mover.
   *
   * @exception  IOException  if an I/O error occurs.
   */
  public void close() throws IOException {
    if (aborted()) throw new IOException(abortString);
    try {
      // The final partial record is padded and written before the mover is halted.
      flushBuffer();
      abort(NdmpdMover.HR_CON_CLOSED, "MoveletOutput: connection closed");
    }
    catch (IOException e) {
      abort(NdmpdMover.HR_INTER_ERROR,
	    "MoveletOutput: error closing stream to backup device");
      throw e;
    }
    catch (NullPointerException e) {
      abort(NdmpdMover.HR_INTER_ERROR,
	    "MoveletOutput: backup device not opened and/or record size not set.  Maybe use 63KB?");
      throw new IOException(this.abortString);
    }
  }
	
  /**
   * The internal buffer where data is stored.
   */
  protected byte buf[];
	
  /**
   * The number of valid bytes in the buffer. This value is always 
   * in the range <tt>0</tt> through <tt>buf.length</tt>; elements 
   * <tt>buf[0]</tt>  through <tt>buf[count-1]</tt> contain buffered 
   * output data not yet written to the underlying output stream.
   */
  protected int count;
	
	
  /**
   * Creates a <code>MoveletOutputStream</code>.
   *
   */
  protected MoveletOutputStream(NdmpdMover m, NdmpdServerIf i, 
				OutputStream out) {

    this.ndmpdMover = m;
    this.ndmpdTape = null;
    this.ndmpdServerIf = i;
    this.output = out;
    this.position = 0;
    this.windowOffset = 0;
    // -1 starts with an unlimited window.
    this.windowLen = -1;
    this.abortflag = false; 
    buf = null;
    count = 0;
  }
}
