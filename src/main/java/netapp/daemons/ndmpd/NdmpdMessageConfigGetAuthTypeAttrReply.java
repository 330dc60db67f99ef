/*
 * Answers a request for the attributes of one authentication type. readBody takes the requested
 * type. execute then chooses an error code and, for MD5, a challenge, and the reply echoes the
 * type followed by the challenge when there is one. The MD5 challenge is kept on the shared
 * session data, so repeated requests on one session return the same bytes.
 */
package netapp.daemons.ndmpd;

import java.security.SecureRandom;

class NdmpdMessageConfigGetAuthTypeAttrReply extends NdmpdMessage
{
    private int authtype;
    private int errcode;
    private byte challenge[];
    private NdmpdData ndmpdData;

    /**************************************************************************
     *
     *
     * protected void readBody()
     */
    protected void readBody()
	throws java.io.IOException
    {
	authtype = input.getLong();
    }

    /**************************************************************************
     *
     *
     * protected void execute()
     */
    protected void execute()
	throws java.io.IOException
    {
	// Reset first so a challenge from an earlier execute never goes out in a reply for a non-MD5
	// type.
	challenge = null;

	switch (authtype)
	{
	    case NdmpCons.NDMP_AUTH_NONE:
	    case NdmpCons.NDMP_AUTH_TEXT:
		errcode = NdmpCons.NDMP_NO_ERR;
		break;

	    case NdmpCons.NDMP_AUTH_MD5:
		challenge = ndmpdData.getChallenge();
		// A 64-byte challenge is generated only when the session has none yet, filled from
		// SecureRandom and saved for reuse by later requests.
		if (challenge == null)
		{
		    challenge = new byte[64];
		    errcode = NdmpCons.NDMP_NO_ERR;
		    new SecureRandom().nextBytes(challenge);
		    ndmpdData.setChallenge(challenge);
		}
		break;

	    default:
		// Unknown types get the illegal-arguments code, and since challenge is still null nothing
		// follows the echoed type.
		errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
		break;
	}

	//
	// Write out the "successful" header information.
	//
	synchronized (output)
	{
	    output.markStartRec ();
	    writeHeader();
	    output.putLong(errcode);
	    output.putLong(authtype);

	    if (challenge != null)
	    {
		output.putFixedLenBytes(challenge, challenge.length);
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
	pDbg.println(30, "Auth type: " + authtype);
	pDbg.println(30, "Error code: " +
	    NdmpCons.ErrStrings[errcode]);
	if (challenge != null)
	{
	    pDbg.println(30, "Challenge: " + challenge.toString());
	}
    }

    /**************************************************************************
     *
     *
     * protected NdmpdMessageConfigGetAuthTypeAttrReply(int replysequence, 
     *	NdmpdData ndmpdData, NdmpdInput input, NdmpdOutput output)
     */
    protected NdmpdMessageConfigGetAuthTypeAttrReply(int replysequence, 
	NdmpdData ndmpdData, NdmpdInput input, NdmpdOutput output)
    {
	super(replysequence);

	method = NdmpCons.NDMP_CONFIG_GET_AUTH_TYPE_ATTR;
	name = "NDMP_CONFIG_GET_AUTH_TYPE_ATTR";
	this.ndmpdData = ndmpdData;
	this.input = input;
	this.output = output;
    }
}
