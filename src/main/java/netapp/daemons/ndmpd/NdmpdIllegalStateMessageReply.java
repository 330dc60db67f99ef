/*
 * Builds and sends the error reply for a request that arrived in a state where it is not allowed.
 * The reply is only the standard header, with the error field set to the illegal-state code and
 * the method echoed from the rejected request. readBody and writeLog do nothing, so execute is the
 * only step with an effect.
 */
package netapp.daemons.ndmpd;

class NdmpdIllegalStateMessageReply extends NdmpdMessage
{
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
	// Holding the output lock keeps this record from interleaving with other writers that lock the
	// same stream.
	synchronized (output)
	{
	    output.markStartRec ();
	    writeHeader();
	    output.markEndRec ();
	}
    }

    /**************************************************************************
     *
     *
     * protected void writeLog()
     */
    protected void writeLog(NdmpDebug pDbg)
    {
    }

    /**************************************************************************
     *
     *
     * protected NdmpdIllegalStateMessageReply(int replySequence, int message, 
     *	NdmpdOutput output)
     */
    protected NdmpdIllegalStateMessageReply(int replySequence, int message, 
	NdmpdOutput out)
    {
	super(replySequence);

	// The caller passes the rejected request's method so the peer can match the error to what it
	// sent.
	method = message;
	name = "NDMP_ILLEGAL_STATE_MESSAGE";
	error = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
	output = out;
    }
}
