/*
 * Answers server-authentication requests without performing any. execute maps each known auth type
 * to a not-supported code and any other type to illegal-arguments, then echoes the type back with
 * its type-specific fields. readBody reads a challenge only for MD5, and writeLog prints the type,
 * the challenge when one was read, and the code.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

/*
	* Server authentication is not supported: every request is answered
	* with an error code.
	*/

class NdmpdMessageConnectServerAuthReply
	extends NdmpdMessage
	{
	private int auth;
	private byte[] challenge;
	private int errcode;

	protected void readBody()
		throws IOException
		{
		auth = input.getLong();

		switch (auth)
			{
			case NdmpCons.NDMP_AUTH_NONE:
				break;
			case NdmpCons.NDMP_AUTH_MD5:
				// The MD5 challenge is read with the variable-length getBytes rather than a fixed
				// length, and it is kept only for writeLog.
				challenge = input.getBytes();
				break;
			default:
				break;
			}
		}

	protected void execute()
		throws IOException
		{
		switch (auth)
			{
			case NdmpCons.NDMP_AUTH_NONE:
				errcode = NdmpCons.NDMP_NOT_SUPPORTED_ERR;
				break;
			case NdmpCons.NDMP_AUTH_TEXT:
				errcode = NdmpCons.NDMP_NOT_SUPPORTED_ERR;
				break;
			case NdmpCons.NDMP_AUTH_MD5:
				errcode = NdmpCons.NDMP_NOT_SUPPORTED_ERR;
				break;
			default:
				errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
				break;
			}

		// id stays empty and digest stays null; both are written as they are in the switch below.
		String id = "";
		byte[] digest = null;
		synchronized(output)
			{
			output.markStartRec();
			writeHeader();

			output.putLong(errcode);

			// The requested auth type is echoed before any type-specific fields so the reader can
			// tell which fields follow; for an unknown type nothing follows it.
			output.putLong(auth);

			switch (auth)
				{
				case NdmpCons.NDMP_AUTH_NONE:
					break;
				case NdmpCons.NDMP_AUTH_TEXT:
					output.putString("root");
					output.putString(id);
					break;
				case NdmpCons.NDMP_AUTH_MD5:
					output.putString("root");
					output.putBytes(digest);
					break;
				default:
					break;
				}

			output.markEndRec();
			}
		}

	protected void writeLog(NdmpDebug dbg)
		{
		dbg.println(30, "Auth type: " + auth);
		if (challenge != null)
			dbg.println(30, "Challenge: " + challenge.toString()); // toString() is wrong!!
		dbg.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
		}

	protected NdmpdMessageConnectServerAuthReply(int sequence, NdmpdInput input, NdmpdOutput output)
		{
		super(sequence);
		this.method = NdmpCons.NDMP_CONNECT_SERVER_AUTH;
		this.name = "NDMP_CONNECT_SERVER_AUTH";
		this.input = input;
		this.output = output;
		}
	}
