/*
 * Copies every byte from an input stream to an output stream on its own thread, then closes both
 * streams. The setters must be called before start, because run sizes its buffer from recordSize
 * once. When the output is a MoveletOutputStream, short reads are gathered so that only full
 * records are written, and a partial final record is written on end of stream; any other output
 * gets each read as it arrives.
 */
package netapp.daemons.ndmpd;

import java.io.InputStream;
import java.io.OutputStream;

class MoverThread extends Thread {
    private InputStream input;
    private OutputStream output;
    /**
     * Default of 0x10000, that is 65536 bytes per record.
     */
    private int recordSize = 0x10000;

    protected void setRecordSize(int recordSize) {
        this.recordSize = recordSize;
    }

    protected void setInputStream(InputStream input) {
        this.input = input;
    }

    protected void setOutputStream(OutputStream output) {
        this.output = output;
    }

    public void run() {
        int bytesRead;
        byte[] buffer = new byte[recordSize];
        try {
            int len;
            if (output instanceof MoveletOutputStream) {
                len = 0;
                for (;;) {
                    // Reads only into the space left after len, so short reads pile up: with
                    // 65536-byte records, reads of 40000 and then 25536 bytes fill one record.
                    bytesRead = input.read(buffer, len, buffer.length-len);
                    if (bytesRead == -1) {
                        if (len > 0) {
                            output.write(buffer, 0, len);
                            output.flush();
                        }
                        break;
                    } else {
                        len = len + bytesRead;
                        //collect partial reads and write only whole
                        //records
                        if (len >= buffer.length) {
                            // A read never asks for more than buffer.length-len, so len reaches
                            // buffer.length exactly and this writes one whole record.
                            output.write(buffer, 0, len);
                            len = 0;
                        }
                    }                        
                }
            } else {
                for (;;) {
                    len = input.read(buffer);
                    if (len == -1) {
                        output.flush();
                        break;
                    }
                    output.write(buffer, 0, len);
                }
            }
        } catch (Exception ex) {
            // Any failure stops the copy but still falls through to the closes below.
            ex.printStackTrace();
        }

        // this NEEDS to be done
        try {
            // Each close has its own try, so a failure closing input still lets output be closed.
            input.close();
        } catch (Exception ex) {
        }
        try {
            output.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Gives the thread a fixed name, which makes it easy to find in thread listings.
     */
    protected MoverThread() {
        super("MoverThread");
    }
}
