/*
 * Holds the six-field NDMP message header shared by every request and reply, and defines the steps
 * subclasses override. readHeader decodes an incoming header, readBody reads the message's own
 * fields, execute does the work and writes a reply, and writeLog records the outcome. Replies use
 * the replysequence constructor, which marks them as replies that point back at the request they
 * answer. Each reply subclass here calls writeHeader between markStartRec and markEndRec and then
 * appends its body, so header and body travel in one record.
 */
package netapp.daemons.ndmpd;

import java.util.Date;

class NdmpdMessage
{
    /* Header information for message. */
    protected short version;
    protected String name;
    protected int sequence;
    protected int timestamp;
    protected int msgtype;
    protected int method;
    protected int replysequence;
    protected int error;

    /* Streams for reading the request and writing the reply. */
    protected NdmpdInput input;
    protected NdmpdOutput output;

    /**************************************************************************
     *
     *
     * protected void readHeader(NdmpdInput)
     */
    protected void readHeader(NdmpdInput input)
	throws java.io.IOException
    {
	// Fields are read in the fixed wire order sequence, timestamp, type, method, reply sequence,
	// error; writeHeader emits the same order, so the two must change together.
	sequence = input.getLong();
	timestamp = input.getLong();
	msgtype = input.getLong();
	method = input.getLong();
	replysequence = input.getLong();
	error = input.getLong();
    }

    /**************************************************************************
     *
     *
     * protected String getName()
     */
    protected String getName()
    {
	return name;
    }

    /**************************************************************************
     *
     *
     * protected int getSequence()
     */
    protected int getSequence()
    {
	return sequence;
    }

    /**************************************************************************
     *
     *
     * protected int getTimestamp()
     */
    protected int getTimestamp()
    {
	return timestamp;
    }

    /**************************************************************************
     *
     *
     * protected int getMsgtype()
     */
    protected int getMsgtype()
    {
	return msgtype;
    }

    /**************************************************************************
     *
     *
     * protected int getMethod()
     */
    protected int getMethod()
    {
	return method;
    }

    /**************************************************************************
     *
     *
     * protected int getReplysequence()
     */
    protected int getReplysequence()
    {
	return replysequence;
    }

    /**************************************************************************
     *
     *
     * protected int getError()
     */
    protected int getError()
    {
	return error;
    }

    /**************************************************************************
     *
     *
     * protected void setVersion()
     */
    protected void setVersion(short version)
    {
	// Subclasses read version to pick version-specific output, as the connection-type and
	// host-info replies do.
	this.version = version;
    } 

    /**************************************************************************
     *
     *
     * protected void writeHeader()
     */
    protected void writeHeader()
	throws java.io.IOException
    {
	Date date = new Date();

	// Milliseconds are divided down to whole seconds and narrowed to 32 bits; for example 7,999 ms
	// gives 7.
	timestamp = new Long(date.getTime()/1000).intValue();
	// The sequence number comes from the shared output stream at write time, replacing any value
	// read from a request header.
	sequence = output.getSequenceNumber();

	output.putLong(sequence);
	output.putLong(timestamp);
	output.putLong(msgtype);
	output.putLong(method);
	output.putLong(replysequence);
	output.putLong(error);
    }

    /**************************************************************************
     *
     *
     * protected void printHeader(NdmpDebug pDbg)
     */
    protected void printHeader(NdmpDebug pDbg)
    {
	pDbg.println(30, "Message Header: ");

	pDbg.println(30, "Sequence " + getSequence());
	pDbg.println(30, "Timestamp " + getTimestamp());
	pDbg.println(30, "Msgtype " + getMsgtype());
	pDbg.println(30, "Method " + getMethod());
	pDbg.println(30, "ReplySequence " + getReplysequence());
	// The error code is used as an index into ErrStrings, so it must lie inside that table or this
	// line throws ArrayIndexOutOfBoundsException.
	pDbg.println(30, "Error " + NdmpCons.ErrStrings[getError()]);
    }

    /**************************************************************************
     *
     *
     * protected void readBody()
     */
    protected void readBody()
	throws java.io.IOException
    {
    }

    /**************************************************************************
     *
     *
     * protected void execute()
     */
    protected void execute()
	throws java.io.IOException
    {
    }

    /**************************************************************************
     *
     *
     * protected void writeLog(NdmpDebug)
     */
    protected void writeLog(NdmpDebug ndmpDebug)
    {
    }

    /**************************************************************************
     *
     *
     * protected NdmpdMessage()
     */
    protected NdmpdMessage()
    {
	// A message built without a reply sequence defaults to a request with reply sequence 0 and no
	// error.
	msgtype = NdmpCons.NDMP_MESSAGE_REQUEST;
	replysequence = 0;
	error = NdmpCons.NDMP_NO_ERR;
    }

    /*************************************************************************
     *
     *
     * protected NdmpdMessage(int replysequence)
     */
    protected NdmpdMessage(int replysequence)
    {
	// Reply form: stores which request sequence is being answered; subclasses then set method and
	// name.
	msgtype = NdmpCons.NDMP_MESSAGE_REPLY;
	this.replysequence = replysequence;
	error = NdmpCons.NDMP_NO_ERR;
    }
}
