/*
 * Returns the environment held by NdmpdData as a count followed by name/value string pairs. The
 * error code is always the no-error value, and a missing environment is sent as an empty list.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

class NdmpdMessageDataGetEnvReply
	extends NdmpdMessage
	{
	private NdmpdData ndmpdData;
	private int errcode;

	protected void readBody()
		throws IOException
		{
		}

	protected void execute()
		throws IOException
		{
		Properties env = ndmpdData.getEnv();
		errcode = NdmpCons.NDMP_NO_ERR;

		synchronized(output)
			{
			output.markStartRec();
			writeHeader();

			output.putLong(errcode);

			if (env != null)
				{
				Enumeration e = env.propertyNames();
				// The count goes before the pairs so the reader knows how many follow; each pair
				// is the name followed by its value from getProperty.
				output.putLong(env.size());
				while (e.hasMoreElements()) {
					String k = (String)e.nextElement();
					output.putString(k);
					output.putString(env.getProperty(k));
				}
				} else {
				// No environment: send an empty list
				output.putLong(0);
				}
			output.markEndRec();
			}
		}

	protected void writeLog(NdmpDebug dbg)
		{
		dbg.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
		}

	protected NdmpdMessageDataGetEnvReply(int sequence, NdmpdData ndmpdData, NdmpdInput input, NdmpdOutput output)
		{
		super(sequence);
		this.method = NdmpCons.NDMP_DATA_GET_ENV;
		this.name = "NDMP_DATA_GET_ENV";
		this.ndmpdData = ndmpdData;
		this.input = input;
		this.output = output;
		}
	}
