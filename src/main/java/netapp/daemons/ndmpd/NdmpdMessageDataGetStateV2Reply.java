/*
 * Builds the reply to a data state query for version 2 and later. execute writes the data
 * operation, state and halt reason, then three 64-bit counters as two words each, then the
 * connection type with its address fields, and finally the mover's read offset and length. The
 * connection type is read once before writing, so the type sent and the address fields after it
 * agree.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageDataGetStateV2Reply
	extends NdmpdMessage
	{
	private NdmpdData ndmpdData;
	private NdmpdMover ndmpdMover;
	private int errcode;

	protected void readBody()
		throws IOException
		{
		}

	protected void execute()
		throws IOException
		{
		int connectionType = ndmpdData.getDataConnectionType();
		errcode = NdmpCons.NDMP_NO_ERR;

		synchronized(output)
			{
			output.markStartRec();
			writeHeader();

			// Versions above 2 get an extra leading zero before the error code, so a version 3
			// reply is one value longer at the front than a version 2 reply.
			if (version > 2)
				output.putLong(0);

			output.putLong(errcode);

			output.putLong(ndmpdData.getOperation());

			output.putLong(ndmpdData.getState());

			output.putLong(ndmpdData.getHaltReason());

			long longNum = ndmpdData.getBytesProcessed();
			output.putLong(NdmpCons.getHighWord(longNum));
			output.putLong(NdmpCons.getLowWord(longNum));

			longNum = ndmpdData.getBytesRemain();
			output.putLong(NdmpCons.getHighWord(longNum));
			output.putLong(NdmpCons.getLowWord(longNum));

			longNum = ndmpdData.getTimeRemain();
			output.putLong(NdmpCons.getHighWord(longNum));
			output.putLong(NdmpCons.getLowWord(longNum));

			output.putLong(connectionType);

			// Only TCP, FC and IPC add fields: TCP sends the address as a long and the port as a
			// short, and a local or unknown type writes the type alone.
			switch (connectionType)
				{
				case NdmpCons.NDMP_ADDR_TCP:
					output.putLong(ndmpdData.getTcpIpAddr());
					output.putShort(ndmpdData.getTcpPort());
					break;
				case NdmpCons.NDMP_ADDR_FC:
					output.putLong(ndmpdData.getFcLoopId());
					break;
				case NdmpCons.NDMP_ADDR_IPC:
					output.putBytes(ndmpdData.getIpcCommData());
					break;
				default:
					break;
				}

			// The mover's read window ends the record, with each value split high word first like
			// the counters above.
			output.putLong(NdmpCons.getHighWord(ndmpdMover.getReadOffset()));
			output.putLong(NdmpCons.getLowWord(ndmpdMover.getReadOffset()));

			output.putLong(NdmpCons.getHighWord(ndmpdMover.getReadLen()));
			output.putLong(NdmpCons.getLowWord(ndmpdMover.getReadLen()));

			output.markEndRec();
			}
		}

	protected void writeLog(NdmpDebug dbg)
		{
		dbg.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
		}

	protected NdmpdMessageDataGetStateV2Reply(int sequence, NdmpdData ndmpdData, NdmpdMover ndmpdMover, NdmpdInput input, NdmpdOutput output)
		{
		super(sequence);
		this.method = NdmpCons.NDMP_DATA_GET_STATE;
		this.name = "NDMP_DATA_GET_STATE_V2";
		this.ndmpdData = ndmpdData;
		this.ndmpdMover = ndmpdMover;
		this.input = input;
		this.output = output;
		}
	}
