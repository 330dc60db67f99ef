/*
 * Handles a data-listen request: readBody takes the requested address type, execute prepares a
 * local or TCP endpoint and writes the reply, and writeLog reports the outcome afterwards. Work is
 * done only while ndmpdData is idle, and success moves it to LISTEN and records the connection
 * type. For TCP, a server socket on a system-chosen port is wrapped in an NdmpdDataSocketAcceptor
 * stored in ndmpdData, and the client address plus that port are sent back. The reply always
 * carries the error code and the address type, followed by address data for that type.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.ServerSocket;

class NdmpdMessageDataListenReply extends NdmpdMessage {

	private NdmpdData        ndmpdData;

	/**
	 * Address type from the request; execute may reset it to local when TCP setup fails, and the
	 * reply echoes its final value.
	 */
	private int              dataConnectionType;
	private int              errcode;
	private Exception        exception;

	protected void readBody()
	throws IOException
	{
		dataConnectionType = input.getLong();
	}

	protected void execute()
	throws IOException
	{
		ServerSocket ss               = null;
		NdmpdDataSocketAcceptor thread = null;

		if (ndmpdData.getState() == NdmpCons.NDMP_DATA_STATE_IDLE) {

			switch (dataConnectionType) {
				case NdmpCons.NDMP_ADDR_LOCAL:
					errcode = NdmpCons.NDMP_NO_ERR;
				break;
				case NdmpCons.NDMP_ADDR_TCP:
					try {
						// Port 0 lets the system pick a free port; getLocalPort then reports the
						// one actually bound, e.g. 40123, which is what the reply tells the peer.
						ss = new ServerSocket(0);
						ndmpdData.setTcpIpAddr(ndmpdData.getClientAddr());
						ndmpdData.setTcpPort(ss.getLocalPort());
						thread = new NdmpdDataSocketAcceptor(ss, ndmpdData);
						ndmpdData.setSocketAcceptor(thread);
						errcode = NdmpCons.NDMP_NO_ERR;

					}
					catch (IOException e) {
						exception          = e;
						// Falling back to local makes the reply leave out the TCP address and
						// port, since no listen was set up.
						dataConnectionType = NdmpCons.NDMP_ADDR_LOCAL;
						if (thread != null)
							thread.cleanup();
						errcode            = NdmpCons.NDMP_IO_ERR;
					}

				break;
				case NdmpCons.NDMP_ADDR_FC:
					errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
				break;
				case NdmpCons.NDMP_ADDR_IPC:
					errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
				break;
				default:
					errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
			}

			// State and type are recorded only on success; every error leaves ndmpdData's state as
			// it was.
			if (errcode == NdmpCons.NDMP_NO_ERR) {
				ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_LISTEN);
				ndmpdData.setDataConnectionType(dataConnectionType);
			}
		}
		else
			errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;

		synchronized (output) {
			output.markStartRec();
			writeHeader();
			output.putLong(errcode);
			output.putLong(dataConnectionType);
			// Address data follows the type even when errcode is an error, so a rejected FC or IPC
			// request still gets ndmpdData's loop id or IPC bytes.
			switch (dataConnectionType) {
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
			}
			output.markEndRec();
		}
	}

	protected void writeLog(NdmpDebug debug)
	{
		debug.println(30,"Data connection type: " +
		              dataConnectionType
		             );

		if (dataConnectionType == NdmpCons.NDMP_ADDR_TCP) {
			debug.println(30,"TCP Addr: " +
			              ndmpdData.getTcpIpAddr()
			             );
			debug.println(30,"TCP Port: " +
			              ndmpdData.getTcpPort()
			             );
		}
		// errcode indexes ErrStrings, so this line means something only after execute has set it.
		debug.println(30,"Error code: " +
		              NdmpCons.ErrStrings[errcode]
		             );


		if (exception != null)
			debug.println(50, exception, "IOException: ");
	}

	protected NdmpdMessageDataListenReply(int messageId, NdmpdData ndmpdData,
	                                      NdmpdInput input, NdmpdOutput output)
	{
		super(messageId);
		method     = NdmpCons.NDMP_DATA_LISTEN;
		name       = "NDMP_DATA_LISTEN";
		this.ndmpdData    = ndmpdData;
		this.input  = input;
		this.output = output;
	}
}
