package netapp.device;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A BufferedTapeInputStream adds 
 * functionality to another input stream-namely, 
 * the ability to buffer the input. When  the  <code>BufferedTapeInputStream</code>
 * is created, an internal 
 * buffer array is created. As bytes  from the stream 
 * are read or skipped, the internal buffer is refilled 
 * as necessary  from the contained input stream, many 
 * bytes at a time. The <code>mark</code> and <code>reset</code>
 * methods are not supported.
 * <p> 
 * <code>BufferedTapeInputStream</code> is non synchronized 
 * and uses the default Tape block size of 64512 bytes
 * 
 */
public
final class BufferedTapeInputStream extends FilterInputStream {

    /**
     * The default buffer size.
     */
    static final int DEFAULT_TAPE_BLOCK_SIZE = 64512;

    /**
     * The internal buffer array where the data is stored. When
     * necessary, it may be replaced by another array of
     * a different size.
     */
    protected byte buf[];

    /**
     * The number of valid bytes in the buffer.
     */
    protected int count;

    /**
     * The current position in the buffer.
     */
    protected int pos;
    
    /** Gets the buf. 
   	@return buf buffer
    */
    public byte[] getBuffer() {
    	return buf;
    }
    
    /** Gets the count. 
   	@return count 
    */
    public int getCount(){
    	return count;
    }

    public int getPosition(){
    	return pos;
    }

    
    /**
	 * Sets the buf.
	 * @param b The buf to set
	 */
	public  void setBuffer(byte b[]) {
		buf = b;
	}
	/**
	 * Sets the count.
	 * @param c The count to set
	 */
	public void setCount(int c) {
		count = c;
	}

    public void setPosition(int p){
    	pos = p;
    }

    /**
     * Fills the internal buffer array from the contained input stream;
     * updates the value of the count and the next source position
     * indicating the suffix of the buffer that is empty.
     * @exception  IOException if an I/O error occurs.
     * @see        java.io.FilterInputStream#in
     */
    private void fill() throws IOException {
        // One device read fills at most one buffer; on tape this is one block, so the buffer
        // should be at least the block size.
        int sz = in.read(buf, 0, buf.length);
        // A zero or negative result from the driver leaves the buffer empty, which read() then
        // reports as end of stream.
        if (sz <= 0)
        	count = 0;
        else
        	count = sz;
        // Resetting pos here keeps the rule 0 <= pos <= count that every reader relies on.
        pos = 0;
    }

    /**
     * See
     * the general contract of the <code>read</code>
     * method of <code>InputStream</code>.
     * <p/>
     * If the iternal buffer does not contain any available bytes
     * then a blockin read call is issued to the in.read() method.
     *
     * @return     the next byte of data, or <code>-1</code>
     *                       if the end of the stream is reached.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterInputStream#in
     */
    public  int read() throws IOException {
        if (pos >= count) {
            fill();
            if (pos >= count)
                return -1;
        }
        // The mask turns a signed byte such as -1 into 255, so only end of stream returns -1.
        return buf[pos++] & 0xff;
    }

    /**
     * calls into read(byte[],off,len)
     */
    public int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     *
     * See
     * the general contract of the <code>read</code>
     * method of <code>InputStream</code>.
     * <p/>
     * If the iternal buffer does not contain any available bytes
     * then a blockin read call is issued to the in.read() method.
     * <p/>
     * If the caller requests more bytes than are contained in the
     * internal buffer then only the buffered bytes are returned.
     * The caller has to verify the length of the returned
     * value.
     *
     * @param      b     destination buffer of type <code>byte[]</code>
     * @param      off   offset of the first byte of the buffer
     * @param      len   the number of bytes read
     * @return     the current number of bytes that have been
     *                       read from the stream into the buffer.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterInputStream#in
     */
    public  int read(byte b[], int off, int len) throws IOException {
    	int remaining = count - pos;
    	int size = len;

    	// When the buffer holds no more than len bytes, whatever is buffered is returned alone
    	// without a further device read, so callers may get fewer bytes than asked for.
    	if (remaining <= len) {
    		if (remaining > 0) {
    			// copy all data out from internal buffer
    			System.arraycopy(buf, pos, b, off, remaining);

    			pos = count;

    			// A short count here is normal; the next call refills the buffer.
    			return remaining;
    		} else {
    			// Did not satifiy the read from internal array directly
    			// so get more data to read from the device driver.

    			if (len >= buf.length) {
    				// need to transfer the entire buffer
    				// so it is time to call the device driver
    				// directly to read all the data and return the result back
    				// to the caller.
    				return in.read(b, off, buf.length);
    			} else {
    				// fill in the buffer from in.read() call
    				fill();
    				// and check what is new.
    				remaining = count - pos;
    				// After a refill, an empty buffer means end of stream.
    				if (remaining <= 0) {
    					return -1;	// EOF
    				}
    			}
    		} // end else
    	} // end if
    	// For example, with 100 bytes buffered and len 40, 40 bytes are copied and 60 stay
    	// buffered.
    	size = remaining < len ? remaining : len;
    	// copy the resulting bytes to the caller
    	System.arraycopy(buf, pos, b, off, size);
    	pos += size;

    	return size;
    }

    /**
     * Force a read call the next time read() or read(byte[])
     * is called, regardless if there are still buffered data
     * available.
     *
     */
    public void resetStream() {
        // Buffered bytes are dropped, not delivered, so data already read from the device is lost.
        pos = count;
    }

    
    
    /**
     * See the general contract of the <code>skip</code>
     * method of <code>InputStream</code>.
     * <p/>
     * calls only read(byte[],off,len).
     *
     * @exception  IOException  if an I/O error occurs.
     */
    public  long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        // The buffer is used up first, then the rest is read and discarded in chunks of at most
        // 1024 bytes.
        int avail = count - pos;

        if (n <= avail) {
            // The cast is safe because n is at most avail, which is an int.
            pos += n;
            return n;
        }
        pos += avail;
        long remaining = n - avail;
        int chunk = (int) Math.min(1024, remaining);
        // This local array shadows the field, so the discarded bytes never touch the stream's own
        // buffer.
        byte[] buf = new byte[chunk];
        while (remaining > 0) {
            int cntrd = read(buf, 0, (int) Math.min(chunk, remaining));
            // Skipping stops at end of stream and returns only what was actually skipped, for
            // example 300 when 500 were asked and 300 remained.
            if (cntrd < 0) {
                break;
            }
            remaining -= cntrd;
        }
        return n - remaining;
    }

    /**
     *  Nothing special I can do here
     */
    public  void mark(int readlimit) {
    	;
    }

    /**
     *  Nothing special I can do here
     */
    public  void reset() throws IOException {
    	;
    }

    /**
     * Mark and reset are not supported.
     * It has to be overwritten as FilterInputStream delegates
     * to the contained stream by default.
     */
    public boolean markSupported() {
        // This returns false because mark and reset do nothing here.
        return false;
    }


    
    /**
     * Creates a <code>BufferedTapeInputStream</code>
     * with the default tape block size
     * and saves its  argument, the input stream
     * <code>in</code>, for  later use. An internal
     * buffer array is created and  stored in <code>buf</code>.
     *
     * @param   in1   the underlying input stream.
     */
    public BufferedTapeInputStream(InputStream in1) {
    	this(in1, DEFAULT_TAPE_BLOCK_SIZE);
    }

    
    
    
    /**
     * Creates a <code>BufferedTapeInputStream</code>
     * and saves its  argument, the input stream
     * <code>in</code>, for  later use. An internal
     * buffer array is created and  stored in <code>buf</code>.
     *
     * @param   in1   the underlying input stream.
     * @param   size   the buffer size.
     */
    public BufferedTapeInputStream(InputStream in1, int size) {
        super(in1);
        // The size sets how many bytes each device read can fetch.
        buf = new byte[size];
        count = 0;
        //in is set by super() ctor
    }
}
