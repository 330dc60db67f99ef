/*
 * Writes NDMP messages as XDR record-marked output over a given stream, forwarding each typed
 * write to an XDRRMOutputStream. A caller frames one message by calling markStartRec, then the put
 * methods in field order, then markEndRec. It also hands out sequence numbers from a counter that
 * only this object advances.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.OutputStream;

import netapp.onc.rpc.XDRRMOutputStream;

/**
 * The NdmpdOutput class.
 */
class NdmpdOutput {

    private XDRRMOutputStream output;
    private final int NDMP_HEADERSIZE = 24;

    private NdmpDebug debugLog;
    private int sequence;

    /**
     * Close the output stream.
     */
    protected void close() throws java.io.IOException {
        output.close();
    }

    /**
     * Increment and get the sequence number.
     */
    protected int getSequenceNumber() {
        // Pre-increment with the counter starting at 0, so the first call returns 1 and the second
        // returns 2.
        return ++sequence;
    }

    protected void markStartRec() throws java.io.IOException {
        output.markStartRec();
    }

    protected void markEndRec() throws java.io.IOException {
        output.markEndRec();
    }

    /**
     * Write a single byte.
     */
    protected void putByte(byte v) throws java.io.IOException {
        output.putByte(v);
    }

    protected void putShort(short v) throws java.io.IOException {
        output.putShort(v);
    }

    /**
     * XDR calls a 32-bit integer a long, so this takes an int, while putHyper writes the 64-bit
     * form.
     */
    protected void putLong(int v) throws java.io.IOException {
        output.putLong(v);
    }

    protected void putHyper(long v) throws java.io.IOException {
        output.putHyper(v);
    }

    protected void putString(String v) throws java.io.IOException {
        output.putString(v);
    }

    protected void putBytes(byte[] bytes) throws java.io.IOException {
        output.putBytes(bytes);
    }

    protected void putBytes(byte[] bytes, int count) throws java.io.IOException {
        output.putBytes(bytes, count);
    }

    protected void putFixedLenBytes(byte[] bytes, int count) throws java.io.IOException {
        output.putFixedLenBytes(bytes, count);
    }

    protected NdmpdOutput(NdmpDebug log, OutputStream os) {
        debugLog = log;
        output = new XDRRMOutputStream(os);
        sequence = 0;
    }
}
