/*
 * Abstract device: a subclass supplies an input and an output stream, close, and named attributes
 * read by getAttribute and written by setAttribute, each side with its own list of names.
 */
package netapp.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the devices (Tape, Scsi): streams and named attributes.
 */
public abstract
class Device {
    public abstract String [] setAttributeNames();
    public abstract String [] getAttributeNames();
    public abstract void close() throws IOException;
    public abstract InputStream getInputStream() throws IOException;
    public abstract OutputStream getOutputStream() throws IOException;
    public abstract void setAttribute(String field, Object value) throws IOException;
    public abstract Object getAttribute(String field) throws IOException;
}
