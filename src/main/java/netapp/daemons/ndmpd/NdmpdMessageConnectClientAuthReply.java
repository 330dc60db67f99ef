/*
 * Handles client authentication for the session. readBody reads an auth type and, depending on it,
 * an id with either a password or a fixed-length digest. execute checks those against the root
 * password or the challenge held in the shared NdmpdData, marks that object authenticated on
 * success, and replies with one error code. readBody must run before execute, because execute
 * reads the fields it sets.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.util.ONTAP;

class NdmpdMessageConnectClientAuthReply
	extends NdmpdMessage
	{
	private NdmpdData ndmpdData;
	private int auth;
	private String id;
	private String passwd;
	private byte[] digest;
	private int errcode;

	protected void readBody()
		throws IOException
		{
		// Unknown auth types read nothing more; execute then answers with an illegal-arguments
		// error.
		auth = input.getLong();

		switch (auth)
			{
			case NdmpCons.NDMP_AUTH_NONE:
				break;
			case NdmpCons.NDMP_AUTH_TEXT:
				id     = input.getString();
				passwd = input.getString();
				break;
			case NdmpCons.NDMP_AUTH_MD5:
				id     = input.getString();
				digest = input.getBytes(NdmpCons.NDMP_AUTH_DIGEST_LEN);
				// Replacing null with an empty array means execute always hands a non-null array
				// to the digest comparison.
				if (digest==null)
					digest = new byte[0];
				break;
			default:
				break;
			}
		}

	protected void execute()
		throws IOException
		{
		byte[] challenge = ndmpdData.getChallenge();
		int length;

		switch (auth)
			{
			case NdmpCons.NDMP_AUTH_NONE:
				// Auth type none is refused as an illegal argument rather than accepted.
				errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
				break;
			case NdmpCons.NDMP_AUTH_TEXT:
				// The id must be exactly root, and only the first eight characters of the password
				// are compared: a 12-character password is cut to length 8 before the check.
				length = passwd.length();
				if (length > 8)
					{
					length = 8;
					}
				if (id.equals("root") && ONTAP.cmpRootPw(passwd.substring(0, length)))
					{
					ndmpdData.setAuthenticated(true);
					errcode = NdmpCons.NDMP_NO_ERR;
					}
				else
					{
					errcode = NdmpCons.NDMP_NOT_AUTHORIZED_ERR;
					}
				break;
			case NdmpCons.NDMP_AUTH_MD5:
				// getChallenge was read at the top of execute, so an MD5 request that arrives
				// before any challenge was stored in NdmpdData ends here.
				if (challenge==null)
					{
					errcode = NdmpCons.NDMP_NOT_AUTHORIZED_ERR; // Checksum provided without challenge
					} else {
					// Only the challenge and digest are passed to the comparison; the id read in
					// readBody is not used on this path.
					if (ONTAP.cmpMd5Digest(challenge, digest))
						{
						ndmpdData.setAuthenticated(true);
						errcode = NdmpCons.NDMP_NO_ERR;
						} else {
						errcode = NdmpCons.NDMP_NOT_AUTHORIZED_ERR; // Digest mismatch
						}
					}
				break;
			default:
				errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
				break;
			}

		synchronized(output)
			{
			output.markStartRec();
			writeHeader();

			output.putLong(errcode);

			output.markEndRec();
			}
		}

	protected void writeLog(NdmpDebug dbg)
		{
		dbg.println(30, "Auth Type: " + auth);
		dbg.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
		}

	protected NdmpdMessageConnectClientAuthReply(int sequence, NdmpdData ndmpdData, NdmpdInput input, NdmpdOutput output)
		{
		super(sequence);
		this.method = NdmpCons.NDMP_CONNECT_CLIENT_AUTH;
		this.name = "NDMP_CONNECT_CLIENT_AUTH";
		this.ndmpdData = ndmpdData;
		this.input = input;
		this.output = output;
		}
	}
