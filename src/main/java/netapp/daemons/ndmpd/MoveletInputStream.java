package netapp.daemons.ndmpd;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * MoveletInputStream.java
 *
 */

class MoveletInputStream extends InputStream
{

    private NdmpdMover ndmpdMover;
    private NdmpdTape ndmpdTape;
    private NdmpdServerIf ndmpdServerIf;
    private InputStream input;
	
    /* this stores the window of valid read locations */
    private long windowOffset;
    private long windowLen;
	
    /* this stores the offset within the file (or compressed disk)
     * that we are presently at. */
    private long position;
	
    /* this stores the offset within the file (or compressed disk)
     * for the next location that has yet to be seeked to */
    private long readOffset;

    /* this stores how many bytes we are requested to read (using
       the read() method) */
    private long readLen;
	
    /* this stores how many bytes we have left to read, will be decr.
     * in read() */
    private long bytesLeftToRead;

    /* boolean flag to indicate whether a seek has been requested */
    private boolean seekRequired;

    private boolean abortflag;
    private String abortString;
	
    protected InputStream getInputStream() {
	return this.input;
    }

    protected InputStream getTapeInputStream() {
	if (this.ndmpdTape == null)
	    return null;
	return this.ndmpdTape.getInputStream();
    }

    protected int getRecordSize() {
	return ndmpdMover.getRecordSize();
    }

    protected void setRecordSize(int n) {
	if (n > 0) {
	    // The buffer is replaced only while it holds no data, so a record-size change never
	    // discards bytes not yet read.
	    if (this.count == 0) {
		buf = new byte[n];
	    }
	}
    }

    protected void setInputStream(InputStream i, NdmpdTape tape) {
	this.input = i;
	this.ndmpdTape = tape;
    }


    protected synchronized void abort(int cerror, String reason) {
	// Only the first abort takes effect; later calls keep the first halt reason and message.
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
	

    protected long getPosition() {
	return this.position;
    }

	
    protected long getSeekPosition() {
	return this.readOffset;
    }

	
    protected long getBytesLeftToRead() {
	return this.bytesLeftToRead;
    }

	
    protected void setPosition(long pos) {
	this.position = pos;
    }

	
	
    protected void setWindowOffset(long off) {
	this.windowOffset = off;
    }

	
    protected void setWindowLen(long len) {
	this.windowLen = len;
    }
	
    protected long getWindowOffset() {
	return this.windowOffset;
    }
	
    protected long getWindowLen() {
	return this.windowLen;
    }
	
    /**
     * this sets the next offset in the file or compressed
     * disk that we wish to seek to.
     */
    protected void setReadOffset(long off) {
	this.seekRequired = true;
	this.readOffset = off;
    }

    /**
     * this sets the how many bytes we expect to read
     * using read() command.
     */
    protected void setReadLen(long len) {
	this.readLen = len;
	this.bytesLeftToRead = len;
    }


    protected void streamPaused(int reason) {
	streamPaused(reason, 0);
    }


    private void fill() throws IOException {
	// A read of 0 or -1 leaves count at 0, which callers take as end of data and answer by pausing
	// with reason 2.
	int n = input.read(buf, 0, buf.length);
	count = (n <= 0) ? 0 : n;
	pos = 0;
    }

    protected void streamPaused(int reason, long position) {
 	try {
	    // The stream thread is registered so that whoever resumes the mover can interrupt the
	    // two-minute sleep below.
	    ndmpdMover.setStreamUser(Thread.currentThread());
	    // state 3: paused
	    if (ndmpdMover.setState(NdmpdMover.STATE_PAUSED)) {
		// reason 3: seek
		if (reason == NdmpdMover.PR_SEEK)
		    ndmpdServerIf.moverPausedSeek(position);
		else ndmpdServerIf.moverPaused(reason);
		ndmpdMover.setPauseReason(reason);
		// Sleeps until another thread moves the mover out of state 3; an interrupt lands in the
		// general catch, and the finally clears the pause reason and the interrupt flag.
		while (ndmpdMover.getState() == NdmpdMover.STATE_PAUSED)
		    Thread.sleep(120000);
	    }
	}
	catch (IOException e) {
	    // A failure to tell the server about the pause halts the stream with reason 7.
	    abort(7, "I/O error returned "
		  + "from NdmpdServerIf");
	}
	catch (Exception e) {
	}
	finally {
	    ndmpdMover.setPauseReason(NdmpdMover.PR_NA);
	    Thread.interrupted();
	    ndmpdMover.setStreamUser(null);
	}
    }





	
    /**
     * This checks the number of bytes one is trying to read.
     * It will:
     *  	a. wait until a read length has been set, and limit the
     *      length to the bytes left to read.
     *
     *  	b. if a seek has been requested, and the new location is
     *      outside the current read buffer, seek the tape to the
     *      record holding that location.
     *
     *      in this case, the seeked-to location must be between
     *      the window range of window_offset and window_len.  If it is
     *      not, pause mover thread until the requested seek location is
     *      within range and a seek to that location can be performed.
     *
     *  	c. limit the length to the end of the window.
     */

    protected int checkReadLen(int len)  throws IOException {
	if (aborted())
	    throw new IOException(abortString);
	// With nothing left to read the caller waits here, waking at least every two minutes, until
	// setReadLen supplies a length or an abort arrives.
	while (bytesLeftToRead ==0) {
	    if (aborted())
		throw new IOException(abortString);
	    ndmpdMover.setStreamUser(Thread.currentThread());
	    try {
		Thread.sleep(120000);
	    }
	    catch (InterruptedException e) {
		Thread.interrupted();
	    }
	}
	ndmpdMover.setStreamUser(null);
			
	// A negative bytesLeftToRead skips this limit, so only the window bounds the length.
	if ((bytesLeftToRead > 0) && 
	    ((new Integer(len)).longValue() > bytesLeftToRead))
	    len = (new Long(bytesLeftToRead)).intValue();
	
	long pullbasepos = 0;
	if (this.seekRequired) {
	    // Rounds the seek target down to a record boundary; for example, with 65536-byte records
	    // and readOffset 200000 this gives 196608.
	    pullbasepos = (readOffset / buf.length) * buf.length;

	    // if our next seek is within our current read buffer,
	    // then forward our 'pos' pointer.  In this case, our
	    // pull base pos (pullbasepos) becomes the read offset.
	    if ((position / buf.length) * buf.length == pullbasepos) {
		// Stays inside the buffer only when the target lies in the bytes already read; a target
		// before the current position also matches here, since pos then moves backwards.
		if (pos + (readOffset - position) < count) {
		    pos += (readOffset - position);
		    position = readOffset;
		    pullbasepos = readOffset;
		    // no need to seek
		    this.seekRequired = false;
		}
		// else if the read offset is just where we are
		else if (readOffset == position) {
		    pullbasepos = readOffset;
		    this.seekRequired = false;
		}
	    }				
	}
	else {
	    pullbasepos = position;
	}
			
	// if our current position is out of our valid window
	while (pullbasepos < windowOffset || 
	       ((windowLen >= 0) && 
		(pullbasepos >= (windowOffset + windowLen)))) {
	    if (aborted()) throw new IOException(abortString);
	    // Pauses with reason 3 and the wanted position until the window is moved to cover it.
	    streamPaused(NdmpdMover.PR_SEEK, pullbasepos);
	}
			
	if (pullbasepos != position) {
	    if (ndmpdTape == null) {
		abort(NdmpdMover.HR_INTER_ERROR,
                      "Null Tape device. Cant proceed.");
		throw new IOException(this.abortString);
	    }
	    else {
		if (!ndmpdTape.opened()) {
		    abort(NdmpdMover.HR_INTER_ERROR,
                         "Tape device not opened.  Cannot seek to: " +
                         pullbasepos);
		    throw new IOException(this.abortString);
		}
		else {
		    // The tape must land exactly on pullbasepos; any other result aborts with reason 3.
		    position = ndmpdTape.seek(position, pullbasepos, buf.length);

		    if (pullbasepos != position) {
			abort(NdmpdMover.HR_INTER_ERROR,
                              "Unable to seek to location " + pullbasepos
                              + " on tape.");
			throw new IOException(this.abortString);
		    }
		    count = 0;
		    pos = 0;
		    if (this.seekRequired 
			&& (position != readOffset)) {
			try {
			    // After reaching the record boundary, the record is read in and pos is moved
			    // forward to readOffset inside it.
			    fill();
			}
			catch (IOException e) {
			    abort(NdmpdMover.HR_INTER_ERROR,
                                  "Error \"" + e.getMessage() 
                                  + "\" while trying to read from tape");
			    throw new IOException(this.abortString);
			}
			pos = (new Long(readOffset - position)).intValue();
				
			// A record too short to reach readOffset cannot satisfy the seek and halts the stream.
			if (pos >= count) {
			    abort(NdmpdMover.HR_INTER_ERROR,
				  "Unable to seek to middle of record because record was shorter than expected.");
			    throw new IOException(this.abortString);
			}
			position += pos;
		    }
		    this.seekRequired = false; 
		}
	    }
	}
			
	// Limits the length to the bytes remaining in the window; for example, window 0..1000 at
	// position 900 allows at most 100.
	if ((windowLen >= 0) && ((new Integer(len)).longValue() 
				 > ((windowOffset+windowLen)-position))) {
	    len =  (new Long((windowOffset+windowLen)-position)).intValue();
	}	
	return len;
    }
	
	
    /**
     * Reads the next byte of data from this input stream. The value 
     * byte is returned as an <code>int</code> in the range 
     * <code>0</code> to <code>255</code>. When the end of the backup
     * device is reached, the mover is paused until more input is
     * available.
     *
     * @return     the next byte of data.
     * @exception  IOException  if this input stream has been aborted
     *                          or an I/O error occurs.                          
     *
     */
		
    public int read() throws IOException {
	int result=0, len = 1;
	boolean finished = false;
	while (!finished) {
	    if (aborted()) throw new IOException(abortString);
	    try {
		len = checkReadLen(len);
		if (pos >= count) {
		    fill();
		    // An empty fill raises EOFException, which pauses the mover with reason 2 and then
		    // retries the whole read.
		    if (pos >= count) throw new EOFException();
		}
		position += len;
		bytesLeftToRead -= len;
		result = buf[pos++]&0xff;
		finished = true;
	    }
	    catch (EOFException e) {
		// pause reason 2: end of file
		streamPaused(NdmpdMover.PR_EOF);
	    }
	    catch (IOException e) {
		abort(NdmpdMover.HR_INTER_ERROR,
                      "MoveletInput: error reading from backup device");
		throw e;
	    }
	    catch (NullPointerException e) {
		abort(NdmpdMover.HR_INTER_ERROR,
		      "MoveletInput: backup device not opened and/or record size not set.  Maybe use 63KB?");
		throw new IOException(this.abortString);
	    }
	}
	if (aborted()) throw new IOException(abortString);
	return result;
    }
	
    /**
     * Reads some number of bytes from the input stream and stores
     * them into the buffer array <code>b</code>. Same as
     * <code>read(b, 0, b.length)</code>.
     *
     * @param      b   the buffer into which the data is read.
     * @return     the total number of bytes read into the buffer.
     * @exception  IOException if this input stream has been aborted
     *             or an I/O error occurs.
     * @exception  NullPointerException if <code>b</code> is <code>null</code>.
     *
     */
		
    public int read(byte b[]) throws IOException {
	return read(b, 0, b.length);
    } 
	
	
    /**
     * Reads up to <code>len</code> bytes of data from the input stream
     * into an array of bytes, starting at <code>b[off]</code>.  The
     * length is limited by the bytes left to read and by the window.
     * When the end of the backup device is reached, the mover is paused
     * until more input is available.
     *
     * @param      b     the buffer into which the data is read.
     * @param      off   the start offset of the data.
     * @param      len   the maximum number of bytes to read.
     * @return     the total number of bytes read into the buffer.
     * @exception  IOException if this input stream has been aborted
     *             or an I/O error occurs.
     *
     */
			
    public int read(byte b[], int off, int len) throws IOException {
	int n=0;
	boolean finished = false;
	while (!finished) {
	    if (aborted()) throw new IOException(abortString);
	    try {
		len = checkReadLen(len);
				
		int avail = count - pos;
		// When the buffer cannot fill the request, only what it holds is returned, so callers may
		// get fewer bytes than len.
		if (avail <= len) {
		    if (avail > 0) {
			System.arraycopy(buf, pos, b, off, avail);
			pos = count;
			n = avail;
		    }
		    else if (len >= buf.length) {
			// read one record directly into the caller's array
			n = input.read(b, off, buf.length);
			if (n <= 0) throw new EOFException();
		    }
		    else {
			fill();
			avail = count - pos;
			if (avail <= 0) throw new EOFException();
			int cnt = (avail < len) ? avail : len;
			System.arraycopy(buf, pos, b, off, cnt);
			pos += cnt;
			n = cnt;
		    }
		}
		else {
		    int cnt = (avail < len) ? avail : len;
		    System.arraycopy(buf, pos, b, off, cnt);
		    pos += cnt;
		    n = cnt;
		}
				
		position += n;
		bytesLeftToRead -= n;
		finished = true;
	    }
	    catch (EOFException e) {
		// pause reason 2: end of file
		streamPaused(NdmpdMover.PR_EOF);
	    }
	    catch (IOException e) {
		abort(NdmpdMover.HR_INTER_ERROR,
                      "MoveletInput: error reading from backup device");
		throw e; 
	    }
	    catch (NullPointerException e) {
		abort(NdmpdMover.HR_INTER_ERROR,
		      "MoveletInput: backup device not opened and/or record size not set.  Maybe use 63KB?");
		throw new IOException(this.abortString);
	    }
	}
	if (aborted()) throw new IOException(abortString);
	return n;
    }
	 
	 
    /**
     * Returns the number of bytes left in the internal buffer.
     *
     * @return     the number of bytes that can be read from this input
     *             stream without blocking.
     * @exception  IOException  if this input stream has been aborted.                          
     */
	 
    public int available() throws IOException {
	if (aborted()) throw new IOException(abortString);
	// Counts only bytes already buffered, not data still on the device.
	return count - pos;
    }
	 
	 
    /**
     * Closes this input stream by halting the mover.
     *
     * @exception  IOException  if this input stream has been aborted,
     *             or if the backup device is not opened.
     */
	 
    public void close() throws IOException {
	if (aborted()) throw new IOException(abortString);
	try {
	    if (input == null) throw new NullPointerException();
	    // Closing halts the mover with reason 1 through abort, so every later call on this stream
	    // throws.
	    abort(NdmpdMover.HR_CON_CLOSED, "MoveletInput: connection closed");
	}
	catch (NullPointerException e) {
	    abort(NdmpdMover.HR_INTER_ERROR,
                  "MoveletInput: backup device not opened and/or record size not set.  Maybe use 63KB?");
	    throw new IOException(this.abortString);
	}
    }

    /**
     * Skips over and discards <code>n</code> bytes of data from this 
     * input stream. The <code>skip</code> method may, for a variety of 
     * reasons, end up skipping over some smaller number of bytes, 
     * possibly <code>0</code>. The actual number of bytes skipped is 
     * returned.
     *
     * @param      n   the number of bytes to be skipped.
     * @return     the actual number of bytes skipped.
     * @exception  IOException  if an I/O error occurs.
     */
	 
    public long skip(long n) throws IOException {
	if (aborted()) throw new IOException(abortString);
	try {
	    if (n <= 0) {
		return 0;
	    }
	    long r = n;
	    int avail = count - pos;
	    // A skip inside the buffer only moves the pointers; a longer one reads and discards data
	    // through read, which keeps the window and pause handling.
	    if (n  <= avail) {
		pos += n;
		position += n;
		bytesLeftToRead -= n;
		return n;
	    }
	    r -= avail;
	    pos += avail;
	    position += avail;
	    bytesLeftToRead -= avail;
	    int bufsize = (int) Math.min(buf.length, r); 
	    byte[] tmpbuf = new byte[bufsize];
	    while (r > 0) {
		int numread=read(tmpbuf, 0, (int) Math.min(bufsize, r));
		// read never returns a negative count, so the loop ends only when r reaches 0 or read
		// throws.
		if (numread < 0)
		    break;
		r -= numread;
	    }
	    return n - r;
	}
	catch (NullPointerException e) {
	    abort(NdmpdMover.HR_INTER_ERROR,
                  "MoveletInput: backup device not opened and/or record size not set.  Maybe use 63KB?");
	    throw new IOException(this.abortString);
	}
    }
	 
	 
    /**
     * Marks are not supported; this method does nothing.
     * 
     * @param   readlimit   ignored.
     */
	 
    public synchronized void mark(int readlimit) { }

    /**
     * Marks are not supported; this method does nothing.
     * 
     * @exception  IOException  never thrown.
     */
	 
    public synchronized void reset() throws IOException { }
	 
	 
	 
    /**
     * Tests if this input stream supports the <code>mark</code> 
     * and <code>reset</code> methods. This stream returns
     * <code>false</code>.
     *
     * @return  <code>false</code>.
     */
	 
    public boolean markSupported() { return false; }

    /**
     * The internal buffer array where the data is stored. When necessary,
     * it may be replaced by another array of
     * a different size.
     */
    protected byte buf[];
	
    /**
     * The index one greater than the index of the last valid byte in 
     * the buffer. 
     * This value is always
     * in the range <code>0</code> through <code>buf.length</code>;
     * elements <code>buf[0]</code>  through <code>buf[count-1]
     * contain buffered input data obtained
     * from the underlying  input stream.
     */
    protected int count;
	
    /**
     * The current position in the buffer. This is the index of the next
     * character to be read from the <code>buf</code> array. 
     * <p>
     * This value is always in the range <code>0</code> through <code>count</code>.
     * If it is less
     * than <code>count</code>, then  <code>buf[pos]</code>
     * is the next byte to be supplied as input;
     * if it is equal to <code>count</code>, then
     * the  next <code>read</code> or <code>skip</code>
     * operation will require more bytes to be 
     * read from the contained  input stream.
     *
     */
	
    protected int pos;
		
	
    /**
     * Creates a <code>MoveletInputStream</code>
     *
     */
	
    protected MoveletInputStream(NdmpdMover m, NdmpdServerIf i, InputStream in) {
	this.ndmpdMover = m;
	this.ndmpdTape = null;
	this.ndmpdServerIf= i;
	this.input = in;
	this.position = 0;
	this.readOffset = 0;
	this.readLen = 0;
	this.bytesLeftToRead = 0;
	this.count = 0;
	this.pos = 0;
	buf = null;
	this.seekRequired = false; 
	this.abortflag = false;
    }

}
