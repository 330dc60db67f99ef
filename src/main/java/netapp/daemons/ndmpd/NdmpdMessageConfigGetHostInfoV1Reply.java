/*
 * Replies with host identity and the supported authentication types for the V1 form of the
 * host-info request. Host name and product come from the platform utility class, and vendor and
 * revision from the JVM's os.name and os.version properties. All four are written as strings after
 * the error code. The auth type list then follows as a version-dependent prefix of
 * NdmpCons.NDMP_AUTH_TYPES.
 */
package netapp.daemons.ndmpd;

class NdmpdMessageConfigGetHostInfoV1Reply extends NdmpdMessage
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
	int typesize;
	final int types[] = NdmpCons.NDMP_AUTH_TYPES;

	errcode = NdmpCons.NDMP_NO_ERR;

	hostname = netapp.util.ONTAP.getLocalHostName ();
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
	    output.putString(product);

	    // Version 1 advertises only the first auth type; every other version advertises the first
	    // two.
	    if (version == 1)
	    {
		typesize = 1;
	    }
	    else
	    {
	        typesize = 2;
	    }

	    // The cap keeps the loop inside the array: with a one-element table a version 2 reply
	    // still sends 1 entry, while a three-element table sends 2.
	    if (typesize > types.length)
	    {
		typesize = types.length;
	    }

	    output.putLong(typesize);
	    for (int i = 0; i < typesize; i++)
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
	    NdmpCons.ErrStrings[errcode]);
    }

    /**************************************************************************
     *
     *
     * protected NdmpdMessageConfigGetHostInfoV1Reply(int replysequence, 
     *	NdmpdInput input, NdmpdOutput output)
     */
    protected NdmpdMessageConfigGetHostInfoV1Reply(int replysequence, 
	NdmpdInput input, NdmpdOutput output)
    {
	super(replysequence);

	method = NdmpCons.NDMP_CONFIG_GET_HOST_INFO;
	name = "NDMP_CONFIG_GET_HOST_INFO_V1";
	this.input = input;
	this.output = output;
    }
}
