/*
 * Replies with host identity in the V3 form: error code, host name, vendor, revision and product,
 * with no auth type list. The strings come from the same sources as the V1 reply and are read
 * fresh on each execute. They are written inside one output record so that the header's sequence
 * number and the body stay together.
 */
package netapp.daemons.ndmpd;

class NdmpdMessageConfigGetHostInfoV3Reply extends NdmpdMessage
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
	String vendor, product, revision, hostname;

	errcode = NdmpCons.NDMP_NO_ERR;

	hostname = netapp.util.ONTAP.getLocalHostName ();
	// Vendor and revision are the JVM's os.name and os.version properties, not values queried from
	// a device.
	vendor = System.getProperty("os.name");
	revision = System.getProperty("os.version");
	product = netapp.util.ONTAP.getHostid();

	//
	// Write out the the header information.
	//
	synchronized (output)
	{
	    output.markStartRec ();
	    writeHeader();
	    output.putLong(errcode);
	    output.putString(hostname);
	    output.putString(vendor);
	    output.putString(revision);
	    // Unlike the V1 reply, nothing follows the product string.
	    output.putString(product);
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
	    NdmpCons.ErrStrings[errcode]);
    }

    /**************************************************************************
     *
     *
     * protected NdmpdMessageConfigGetHostInfoV3Reply(int replysequence, 
     *	NdmpdInput input, NdmpdOutput output)
     */
    protected NdmpdMessageConfigGetHostInfoV3Reply(int replysequence, 
	NdmpdInput input, NdmpdOutput output)
    {
	super(replysequence);

	method = NdmpCons.NDMP_CONFIG_GET_HOST_INFO;
	name = "NDMP_CONFIG_GET_HOST_INFO_V3";
	this.input = input;
	this.output = output;
    }
}
