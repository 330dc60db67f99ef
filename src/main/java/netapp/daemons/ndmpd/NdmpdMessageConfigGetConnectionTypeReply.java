/*
 * Replies with the data-connection address types this server supports, choosing the list by the
 * negotiated protocol version. The reply holds the error code, the list length and each type, and
 * the request has no body.
 */
package netapp.daemons.ndmpd;

class NdmpdMessageConfigGetConnectionTypeReply extends NdmpdMessage
{
    private int errcode;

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
	int types[];

	errcode = NdmpCons.NDMP_NO_ERR;

	// Versions 1 and 2 have their own lists; any other value, including 0 when setVersion was
	// never called, falls through to the V3 list.
	if (version == 1)
	{
	    types = NdmpCons.NDMP_ADDR_TYPES_V1;
	}
        else if (version == 2)
	{
	    types = NdmpCons.NDMP_ADDR_TYPES_V2;
	}
        else
        {
            types = NdmpCons.NDMP_ADDR_TYPES_V3;
        }

	//
	// Write out the header and the supported address types.
	//
	synchronized (output)
	{
	    output.markStartRec ();
	    writeHeader();
	    output.putLong(errcode);
	    // Length prefix, then the elements: a list of two types writes 2, t0, t1.
	    output.putLong(types.length);
	    for (int i = 0; i < types.length; i++)
	    {
		output.putLong(types[i]);
	    }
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
	pDbg.println(30, "Error code: " +
	    NdmpCons.ErrStrings[errcode] );
    }

    /**************************************************************************
     *
     *
     * protected NdmpdMessageConfigGetConnectionTypeReply(int replysequence,
     *	NdmpdInput input, NdmpdOutput output)
     */
    protected NdmpdMessageConfigGetConnectionTypeReply(int replysequence, 
	NdmpdInput input, NdmpdOutput output)
    {
	super(replysequence);

	method = NdmpCons.NDMP_CONFIG_GET_CONNECTION_TYPE;
	name = "NDMP_CONFIG_GET_CONNECTION_TYPE";
	this.input = input;
	this.output = output;
    }
}
