package netapp.servlet;

import java.io.IOException;

import sun.servlet.http.HttpOutputStream;

/**
 * An output stream that will flush to the client when its limit is negative.
 * 
 */

class FlushingOutputStream extends HttpOutputStream {

    /**
     * check if it is time to flush buffer
     * 
     * @exception IOException
     *                check paranoid
     */

    public void check(int count) throws IOException {

	// A negative limit forces the buffered bytes out before the normal limit check runs.
	if (limit < 0) {
	    flushBytes();
	}
	super.check(count);
    }

}
