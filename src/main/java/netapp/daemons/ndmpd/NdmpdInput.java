/*
 * Wraps an incoming byte stream in an XDR record-marking reader and exposes its primitive readers
 * to the message classes. Every getter forwards straight to that reader, and the messages call
 * them in wire order to decode first the header and then their own body. The reader's position is
 * the only state shared between those calls, so fields must be read in exactly the order the
 * protocol defines. A debug log reference is also kept.
 */
package netapp.daemons.ndmpd;

import java.io.InputStream;

import netapp.onc.rpc.XDRRMInputStream;

//
// Wraps the XDRRMInputStream used to read NDMP messages.
//
class NdmpdInput
{
    /* NdmpDebug for log file. */
    private NdmpDebug debugLog;

    /* The stream. */
    private XDRRMInputStream input;

    /**************************************************************************
     *
     *
     * protected void close()
     */
    protected void close()
	throws java.io.IOException
    {
	input.close();
    }

    /**************************************************************************
     *
     *
     * protected void resetStream()
     */
    protected void resetStream()
	throws java.io.IOException
    {
	input.resetStream();
    }

    /**************************************************************************
     *
     * 
     * protected byte getByte()
     */
    protected byte getByte()
	throws java.io.IOException
    {
	return input.getByte();
    }

    /**************************************************************************
     *
     *
     * protected short getShort()
     */
    protected short getShort()
	throws java.io.IOException
    {
	return input.getShort();
    }

    /**************************************************************************
     *
     *
     * protected int getLong()
     */
    protected int getLong()
	throws java.io.IOException
    {
	// In XDR naming a "long" is a 32-bit value, which is why this returns a Java int; each of the
	// six header fields is read with it.
	return input.getLong();
    }

    /**************************************************************************
     *
     *
     * protected long getHyper()
     */
    protected long getHyper()
        throws java.io.IOException
    {
        // An XDR "hyper" is the 64-bit integer, so it maps to a Java long.
        return input.getHyper();
    }

    /**************************************************************************
     *
     *
     * protected String getString()
     */
    protected String getString()
        throws java.io.IOException
    {
	return input.getString();
    }

    /**************************************************************************
     *
     *
     * protected byte[] getBytes()
     */
    protected byte[] getBytes()
	throws java.io.IOException
    {
	return input.getBytes();
    }

    /**************************************************************************
     *
     *
     * protected byte[] getBytes(int size)
     */
    protected byte[] getBytes(int size)
	throws java.io.IOException
    {
	return input.getBytes(size);
    }

    /**************************************************************************
     *
     *
     * protected NdmpdInput(NdmpDebug, InputStream)
     */
    protected NdmpdInput (NdmpDebug ndmpDebug, InputStream input)
    {
	debugLog = ndmpDebug;
	// The record-marking reader is created once here, so every later read shares its buffering and
	// position.
	this.input = new XDRRMInputStream (input);
    }
}
