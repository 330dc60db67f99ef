/*
 * Replacement of outside code (the servlet kit's HTTP response stream),
 * written from its callers in netapp.servlet (NetappResponse,
 * FlushingOutputStream): buffers the body for a client connection, tells its
 * observer once before the first body byte goes out (or at flush/finish) so
 * the headers can be written first, and counts the body bytes.
 */
package sun.servlet.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Observer;

import javax.servlet.ServletOutputStream;

public class HttpOutputStream extends ServletOutputStream {

	/** the content length declared for this response, -1 when none is */
	protected int limit = -1;

	private OutputStream out;
	private byte[] buf = new byte[4096];
	private int count;		// bytes buffered
	private int total;		// body bytes written
	private Observer observer;
	private boolean told;		// observer has been told
	private boolean heading;	// the observer is writing (headers)

	/** binds the stream to a client connection */
	public void init(OutputStream out) {
		this.out = out;
	}

	/** starts the next response on the bound connection */
	public void next() {
		count = 0;
		total = 0;
		limit = -1;
		told = false;
		observer = null;
	}

	/** drops the connection and all state, so the stream can be pooled */
	public void resets() {
		next();
		out = null;
	}

	public void setObserver(Observer o) {
		observer = o;
	}

	public void setContentLength(int len) {
		limit = len;
	}

	/** number of body bytes written so far */
	public int getTotal() {
		return total;
	}

	/** called before count bytes are buffered; makes room for them */
	public void check(int count) throws IOException {
		if (this.count + count > buf.length)
			flushBytes();
	}

	/** writes the buffered bytes to the connection */
	protected void flushBytes() throws IOException {
		if (count > 0) {
			out.write(buf, 0, count);
			count = 0;
		}
	}

	private void tell() {
		if (told || observer == null)
			return;
		told = true;
		heading = true;
		try {
			observer.update(null, this);
		} finally {
			heading = false;
		}
	}

	public synchronized void write(int b) throws IOException {
		tell();
		check(1);
		buf[count++] = (byte) b;
		if (!heading)
			total++;
	}

	public synchronized void write(byte[] b, int off, int len) throws IOException {
		tell();
		check(len);
		if (len > buf.length) {
			out.write(b, off, len);
		} else {
			System.arraycopy(b, off, buf, count, len);
			count += len;
		}
		if (!heading)
			total += len;
	}

	public synchronized void flush() throws IOException {
		tell();
		flushBytes();
		out.flush();
	}

	/** ends the response: headers (if still due) and body go out */
	public void finish() throws IOException {
		flush();
	}
}
