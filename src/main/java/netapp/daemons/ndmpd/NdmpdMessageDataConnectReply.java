/*
 * Connects the data side to its peer. readBody reads an address type and the fields that type
 * carries. execute accepts the request only while NdmpdData is idle, then either pairs with a
 * listening local mover or opens a TCP socket to the given address; it records the type on success
 * and replies with an error code. FC and IPC addresses are parsed but answered with an
 * illegal-arguments error, and writeLog prints the connection details and any IOException kept
 * from the connect attempt.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

//处理数据连接建立的消息

class NdmpdMessageDataConnectReply
	extends NdmpdMessage
	{
	private NdmpdData ndmpdData;
	private NdmpdMover ndmpdMover;
	private int dataConnectionType;
	private int tcpIpAddr;
	private short tcpPort;
	private int fcLoopId;
	private byte[] ipcCommData;
	private int errcode;
	private Exception exception;

	protected void readBody()
		throws IOException
		{
		dataConnectionType = input.getLong();

		// The switch only decides how many fields to read; an unknown type reads none and is
		// rejected in execute.
		switch (dataConnectionType)
			{
			case NdmpCons.NDMP_ADDR_LOCAL:
				break;
			case NdmpCons.NDMP_ADDR_TCP:
				tcpIpAddr = input.getLong();
				tcpPort   = input.getShort();
				break;
			case NdmpCons.NDMP_ADDR_FC:
				fcLoopId = input.getLong();
				break;
			case NdmpCons.NDMP_ADDR_IPC:
				ipcCommData = input.getBytes();
				break;
			default:
				break;
			}
		}

	protected void execute()
		throws IOException
		{
		Socket socket;

		if (ndmpdData.getState()!=NdmpCons.NDMP_DATA_STATE_IDLE)
			{
			errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
			} else {
			switch(dataConnectionType)
				{
				case NdmpCons.NDMP_ADDR_LOCAL:
					// The local case needs the mover to be listening already. Both sides then
					// change together, data to connected and mover to active.
					if (ndmpdMover.getState()==NdmpdMover.STATE_LISTEN)
						{
						ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_CONNECTED);
						ndmpdMover.setState(NdmpdMover.STATE_ACTIVE);
						} else {
						errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
						}
					break;
				case NdmpCons.NDMP_ADDR_TCP:
					String ia;
					// The 32-bit address is unpacked most significant byte first into dotted form,
					// so 0x0A000001 becomes 10.0.0.1.
					ia =  ( (tcpIpAddr>>24) & 0xff) + ".";
					ia += ( (tcpIpAddr>>16) & 0xff) + ".";
					ia += ( (tcpIpAddr>>8) & 0xff) + ".";
					ia += (tcpIpAddr & 0xff);

					try
						{
						int port = new Short(tcpPort).intValue();
						// tcpPort is a signed short, so ports above 32767 arrive negative; adding
						// 65536 restores them, for example -25536 becomes 40000.
						if (port < 0) port += 65536;
						// The Socket constructor connects before returning, so execute blocks here
						// until the connect succeeds or throws.
						socket = new Socket(InetAddress.getByName(ia), port);
						ndmpdData.setSocket(socket);
						// The stored address and port come from the connected socket rather than
						// the raw request fields, and writeLog later prints these stored values.
						ndmpdData.setTcpIpAddr(socket.getInetAddress());
						ndmpdData.setTcpPort(socket.getPort());
						ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_CONNECTED);
						errcode = NdmpCons.NDMP_NO_ERR;
						}
					catch (IOException e)
						{
						exception = e;
						errcode = NdmpCons.NDMP_CONNECT_ERR;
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
					break;
				}
			}

		// The local branch never assigns errcode on success, so it reaches this check with
		// errcode's initial value.
		if (errcode == NdmpCons.NDMP_NO_ERR)
			{
			ndmpdData.setDataConnectionType(dataConnectionType);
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
		dbg.println(30, "Data connection type: " + dataConnectionType);
		if (dataConnectionType == NdmpCons.NDMP_ADDR_TCP)
			{
			dbg.println(30, "TCP Addr: " + ndmpdData.getTcpIpAddr());
			dbg.println(30, "TCP Port: " + ndmpdData.getTcpPort());
			}

		dbg.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);

		if (exception != null)
			{
			dbg.println(50, exception, "IOException: ");
			}
		}

	protected NdmpdMessageDataConnectReply(int sequence, NdmpdData ndmpdData, NdmpdMover ndmpdMover, NdmpdInput input, NdmpdOutput output)
		{
		super(sequence);
		this.method = NdmpCons.NDMP_DATA_CONNECT;
		this.name = "NDMP_DATA_CONNECT";
		this.ndmpdData  = ndmpdData;
		this.ndmpdMover = ndmpdMover;
		this.input      = input;
		this.output     = output;
		}
	}
