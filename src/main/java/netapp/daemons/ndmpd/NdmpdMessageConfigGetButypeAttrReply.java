/*
 * Answers a request for the attribute flags of one named backup type. readBody takes the name.
 * execute locates the matching dumplet through the session data, calls its getBackupAttrs method
 * reflectively with the selector "attribute", and writes the error code and the integer flags. Any
 * failure becomes an illegal-arguments code with flags 0, and the cause is kept for writeLog.
 */
package netapp.daemons.ndmpd;

import netapp.util.SimpleLoader;

class NdmpdMessageConfigGetButypeAttrReply extends NdmpdMessage
{
    /* Data for this reply. */
    private int errcode, attrs;
    private String butypename;
    private Throwable throwable;
    private NdmpdData ndmpdData;

    /**************************************************************************
     *
     *
     * protected void readBody()
     */
    protected void readBody()
	throws java.io.IOException
    {
	butypename = input.getString();
    }

    /**************************************************************************
     *
     *
     * protected void execute()
     */
    protected void execute()
	throws java.io.IOException
    {
	Object obj, args[] = new Object[1];
	SimpleLoader slx = new SimpleLoader("/etc/java/ndmpd/");

	throwable = null;
	// Reset so a failed lookup reports 0 rather than a value left over from an earlier execute.
	attrs = 0;

	try
	{
	    obj = ndmpdData.findDumplet(butypename, slx);
	    args[0] = "attribute";
	    // A null or non-Integer return throws here and is reported through the Exception catch
	    // below as illegal arguments.
	    attrs = ((Integer)ndmpdData.callMethod(obj, 
		"getBackupAttrs", args, null)).intValue();
	    errcode = NdmpCons.NDMP_NO_ERR;
	}
	catch (Exception exception)
	{
	    errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
	    throwable = exception;
	}
	catch (LinkageError linkageError)
	{
	    // Class loading problems surface as LinkageError, which is not an Exception, so it needs
	    // its own catch for a reply to still be written.
	    errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
	    throwable = linkageError;
	}

	//
	// Write out the header and the attributes.
	//
	synchronized (output)
	{
	    output.markStartRec ();
	    writeHeader();
	    output.putLong(errcode);
	    output.putLong(attrs);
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
	pDbg.println(30, "Requested dumplet: " + butypename);
	pDbg.println(30, "Error code: " +
	    NdmpCons.ErrStrings[errcode]);
	if (throwable != null)
	{
	    pDbg.println(50, throwable, "Exception: ");
	}
	pDbg.println(30, "Attributes: " + attrs);
    }

    /**************************************************************************
     *
     *
     * protected NdmpdMessageConfigGetButypeAttrReply(int replysequence,
     *	NdmpdData ndmpdData, NdmpdInput input, NdmpdOutput output)
     */
    protected NdmpdMessageConfigGetButypeAttrReply(int replysequence, 
	NdmpdData ndmpdData, NdmpdInput input, NdmpdOutput output)
    {
	super(replysequence);

	this.method = NdmpCons.NDMP_CONFIG_GET_BUTYPE_ATTR;
	this.name = "NDMP_CONFIG_GET_BUTYPE_ATTR";
	this.ndmpdData = ndmpdData;
	this.input = input;
	this.output = output;
    }
}
