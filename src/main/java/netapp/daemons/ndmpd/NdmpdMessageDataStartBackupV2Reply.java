/*
 * Starts a backup for the second protocol version over either a local mover link or an outbound
 * TCP connection. readBody takes the address type, a packed IPv4 address and port for TCP only,
 * then the backup type and environment pairs. execute requires idle data state; for local it also
 * needs a listening mover, and for TCP it connects to the given address and records the socket in
 * ndmpdData. It then loads the dumplet, picks the output stream that matches the connection, marks
 * data active and starts the backup; the reply carries only the error code.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;

class NdmpdMessageDataStartBackupV2Reply extends NdmpdMessage {

	private NdmpdData        ndmpdData;
	private NdmpdMover       ndmpdMover;

	private String           butype;
	private int              len;
	private Properties       pval;
	private int              dataConnectionType;
	private int              tcpIpAddr;
	private short            tcpPort;
	private int              errcode;
	private Throwable        throwable;

	protected void readBody()
	throws IOException
	{
		dataConnectionType = input.getLong();

		// Only TCP carries address data on the wire; other types go straight to the backup type,
		// so this branch sets where the next field starts.
		switch (dataConnectionType) {
			case NdmpCons.NDMP_ADDR_TCP:
				tcpIpAddr = input.getLong();
				tcpPort  = input.getShort();
				break;
			default:
		}

		butype = input.getString();
		len    = input.getLong();

		pval   = new Properties();

		for (int i=0; i<len; i++)
			pval.put(input.getString(), input.getString());
	}

	protected void execute()
	throws IOException
	{
		Socket socket = null;

		errcode = NdmpCons.NDMP_NO_ERR;
		// Cleared on each run so writeLog does not report an exception left over from an earlier
		// execute of this object.
		throwable = null;

		if (ndmpdData.getState() != NdmpCons.NDMP_DATA_STATE_IDLE) {
			errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
		}
		else {
			switch(dataConnectionType) {

				case NdmpCons.NDMP_ADDR_LOCAL:
					if (ndmpdMover.getState() == NdmpdMover.STATE_LISTEN)
						ndmpdData.setDataConnectionType(dataConnectionType);
					else
						errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
				break;

				case NdmpCons.NDMP_ADDR_TCP:

					// Splits the packed address most significant byte first: 0xC0A80105 gives
					// 192.168.1.5. Masking with 0xFF drops the sign bits that >> spreads into a
					// negative value.
					String addr = new StringBuffer().
										append(String.valueOf((tcpIpAddr >> 24) & 0xFF)).
										append(".").
										append(String.valueOf((tcpIpAddr >> 16) & 0xFF)).
										append(".").
										append(String.valueOf((tcpIpAddr >> 8)  & 0xFF)).
										append(".").
										append(String.valueOf(tcpIpAddr  & 0xFF)).
										toString();

					try {
						// the port arrives as a signed short
						int port =  new Short(tcpPort).intValue();
						// Reinterprets the signed 16-bit value as unsigned: -1 becomes 65535 and
						// -32768 becomes 32768, while 2049 stays 2049.
						if (port < 0)
							port = port + 65536;
						socket = new Socket(InetAddress.getByName(addr), port );
						ndmpdData.setSocket(socket);
						ndmpdData.setDataConnectionType(dataConnectionType);
						// ndmpdData keeps the peer address resolved by the socket and the port as
						// it was received.
						ndmpdData.setTcpIpAddr(socket.getInetAddress());
						ndmpdData.setTcpPort(tcpPort);
					}
					catch(IOException e){
						throwable = e;
						// A failed lookup or connect leaves errcode non-zero, so the dumplet step
						// below is skipped.
						errcode = NdmpCons.NDMP_IO_ERR;
					}
				break;

				default:
					errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
			}
		}

		if (errcode == NdmpCons.NDMP_NO_ERR) {
			try{
				ndmpdData.loadDumplet(butype);


				OutputStream os = null;

				// TCP sends the backup through ndmpdData's socket stream; otherwise the mover's
				// stream is used, and only while the mover is in READ mode, else os becomes null
				// and the reply is DEV_NOT_OPEN.
				switch (dataConnectionType) {
					case NdmpCons.NDMP_ADDR_TCP:
						os = ndmpdData.getDataOutputStream();
					break;

					default:
						os = ndmpdMover.getMoveletOutputStream();
						if (ndmpdMover.getMode() != NdmpCons.NDMP_MOVER_MODE_READ)
							os = null;
				}

				if (os != null) {
					ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_ACTIVE);

					// Only a local link ties the mover's state to this backup; for TCP the mover
					// is left as it is.
					if (ndmpdData.getDataConnectionType() == NdmpCons.NDMP_ADDR_LOCAL)
						ndmpdMover.setState(NdmpdMover.STATE_ACTIVE);

					ndmpdData.setOperation(NdmpCons.NDMP_DATA_OP_BACKUP);
					ndmpdData.startBackupDumplet(pval, os);
					errcode = NdmpCons.NDMP_NO_ERR;
				}
				else
					errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
			}
			catch (Exception e) {
				throwable = e;
				errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
			}
		catch (LinkageError e) {
				throwable = e;
				errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
			}
		}

		synchronized (output) {
			output.markStartRec();
			writeHeader();
			output.putLong(errcode);
			output.markEndRec();
		}
	}

	protected void writeLog(NdmpDebug debug)
	{
		debug.println(30,"Data connection type: " + dataConnectionType);

		if (dataConnectionType == NdmpCons.NDMP_ADDR_TCP) {
			debug.println(30,"TCP Addr: " + ndmpdData.getTcpIpAddr());
			debug.println(30,"TCP Port: " + ndmpdData.getTcpPort());
		}
		debug.println(30,"Number of environment variables: " + len);
		debug.println(30,"Backup type: " + butype);

		debug.println(30,"Error code: " + NdmpCons.ErrStrings[errcode]);

		if (throwable != null)
			debug.println(50, throwable, "Exception: ");

	}


	protected NdmpdMessageDataStartBackupV2Reply(int messageId, NdmpdData ndmpdData,
	                                             NdmpdMover ndmpdMover,
	                                             NdmpdInput input, NdmpdOutput output)
	{
		super(messageId);
		method           = NdmpCons.NDMP_DATA_START_BACKUP;
		name             = "NDMP_DATA_START_BACKUP_V2";

		this.ndmpdData   = ndmpdData;
		this.ndmpdMover  = ndmpdMover;
		this.input       = input;
		this.output      = output;
	}
}
