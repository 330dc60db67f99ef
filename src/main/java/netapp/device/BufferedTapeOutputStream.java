package netapp.device;

import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * 
 *  The class implements a buffered output stream. By setting up such
 *  an output stream, an application can write bytes to the underlying
 *  output stream without necessarily causing a call to the underlying
 *  system for each individual byte written. The data is only written
 *  to the device driver when the internal buffer is full or flushed,
 *  always as a whole buffer. The default size of the
 *  buffer is 64512 bytes.
 *  
 */

public
final class BufferedTapeOutputStream extends FilterOutputStream{

    /**
        * The default buffer size.
        */
    static final int DEFAULT_TAPE_BLOCK_SIZE = 64512;

    /**
        * The internal buffer where data is stored.
	*/
    protected byte buf[];
    /**
	 * The number of valid bytes in the buffer.
	 */
	protected int count;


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
   
   /**
	 * Flush the internal buffer. A partly filled buffer is padded
	 * with zeros so that always a whole block is written.
	 */
    private void flushBuffer() throws IOException {
        if (count == 0)
            return;
        // The partly filled buffer is padded with zeros so every device write is a whole block; a
        // reader will see those padding bytes as data.
        if ((count > 0) && (count != buf.length)){
            for (int i = count; i < buf.length; i++)
                buf[i] = 0;
        }
        // The full buffer length is always written, whatever count was.
        out.write(buf, 0, buf.length);
        count = 0;
    }

    /**
     * Write the next byte into the internal buffer
     * if the buffer is full, flush the buffer.
     */
    
    public  void write(int b) throws IOException {
        // A full buffer is flushed before the next byte is stored, so a buffer that is exactly
        // full stays in memory until another write or flush.
        if (count >= buf.length) {
            flushBuffer();
        }
        buf[count++] = (byte)b;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this buffered output stream.
     * <p/>
     * Ordinarily this method stores bytes from the given array into this
     * stream's buffer, flushing the buffer to the underlying output stream as
     * needed.  While the buffer is empty and the remaining length is at least
     * as large as this stream's buffer, whole blocks are written
     * directly to the underlying output stream.
     *
     * @param      b     data.
     * @param      off   offset in the buffer
     * @param      len   length of data
     * @exception  IOException    if an I/O error occurs.
     */
    public  void write(byte b[], int off, int len) throws IOException {
        while(true) {
        	// Strictly less than the free space: data that fills the buffer exactly goes to the
        	// flushing path below.
        	if (len < buf.length - count) {
                /* The remaining space in the buffer is enough to
                 * Buffer the whole buffer
                 */
                System.arraycopy(b, off, buf, count, len);
                count += len;
               return;
        	}// end if
        	/* Not enough remaining space to buffer the which buffer
        	 * with the current data.
        	 */
        	int remaining = buf.length - count;
        	// With an empty buffer, one block is written straight from the caller's array without
        	// copying. The loop repeats until fewer than buf.length bytes are left.
        	if (count == 0) {
        		/* buffer is empty. Skip one copy, and
        		 * flush the data immediately
        		 */
        		out.write(b, off, buf.length);
        		off += buf.length;
        		len -= buf.length;
        		continue;
        	}
        	// The buffer is topped up to exactly full before it is flushed.
        	System.arraycopy(b, off, buf, count, remaining);
        	count += remaining;
        	off+=remaining;
        	len-=remaining;
    		try {
    			flushBuffer();
    			// flush the buffer and go for another round
    		} catch (IOException e) {
    			// On failure the copied bytes are taken back out, so count matches the buffer as
    			// it was before the call; off and len have already moved, but the exception ends
    			// the call.
    			count -= remaining;
    			throw e;
    		}
        } // end while
    }

    /**
     * Flushes this buffered output stream. This forces any buffered
     * output bytes to be written out to the stream.
     *
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.FilterOutputStream#out
     */
    public  void flush() throws IOException {
        // The last partial block goes out zero padded before the underlying stream is flushed.
        flushBuffer();
        out.flush();
    }

    /**
     * Creates a new buffered output stream to write data to the
     * specified underlying output stream with the default buffer size.
     *
     * @param   out1   the underlying output stream.
     */
    public BufferedTapeOutputStream(TapeOutputStream out1) {
        this(out1, DEFAULT_TAPE_BLOCK_SIZE);
    }

    /**
     * Creates a new buffered output stream to write data to the
     * specified underlying output stream with the specified buffer
     * size.
     *
     * @param   out1   the underlying output stream.
     * @param   size   the buffer size.
     */
    public BufferedTapeOutputStream(TapeOutputStream out1, int size) {
        // The constructor accepts only a TapeOutputStream, so every block goes to the tape driver.
        super(out1);
        buf = new byte[size];
        count = 0;
        // out is set in FilterOutputStream ctor
    }

}
