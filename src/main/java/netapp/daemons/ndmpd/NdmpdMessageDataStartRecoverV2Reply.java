/*
 * Starts a restore for the second protocol version from a local mover link or a TCP peer. readBody
 * takes the address type, a packed IPv4 address and port for TCP only, environment pairs, file
 * entries and the restore type. From idle, execute either requires a listening mover for local or
 * opens an outbound socket for TCP. It also accepts a data side already CONNECTED over TCP with
 * the mover in DATA mode, and then opens no new socket. It loads the dumplet, picks the socket or
 * mover input stream, marks data active and starts the restore with the file list; the reply holds
 * only the error code.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

class NdmpdMessageDataStartRecoverV2Reply extends NdmpdMessage {

	private NdmpdData        ndmpdData;
	private NdmpdMover       ndmpdMover;

	private int              dataConnectionType;
	private int              tcpIpAddr;
	private short            tcpPort;
	private int              len;
	private int              envVarCount;
	private NdmpdFileInfo    fileInfo[];
	private Properties       pval;
	private String           butype;
	private int              errcode;
	private Throwable        throwable;

	protected void readBody()
	throws IOException
	{
		dataConnectionType = input.getLong();

		// TCP address and port come before the environment only for TCP requests; for other types
		// the next word is the environment count.
		switch (dataConnectionType) {
			case NdmpCons.NDMP_ADDR_TCP:
				tcpIpAddr = input.getLong();
				tcpPort  = input.getShort();
				break;
			default:
		}

		pval = new Properties();
		envVarCount = input.getLong();
		for (int i = 0; i < envVarCount; i++) {
			pval.put(input.getString(), input.getString());
		}
		len = input.getLong();

		// A negative file count aborts parsing with an IOException before any entry is read.
		if (len < 0)
			throw new IOException("Invalid file count: " + len);

		ArrayList files = new ArrayList();

		for (int i = 0; i < len; i++) {
			NdmpdFileInfo info = new NdmpdFileInfo();
			info.originalFilename =  input.getString();
			info.destinationPath  =  input.getString();
			// Read and discarded to keep the entry fields aligned.
			input.getShort(); //Unused
			info.fhInfo = NdmpCons.toLong(input.getLong(), input.getLong());
			files.add(info);
		}
		fileInfo = (NdmpdFileInfo[]) files.toArray(new NdmpdFileInfo[files.size()]);

		butype = input.getString();
	}

	protected void execute()
	throws IOException
	{
		Socket socket = null;

		errcode = NdmpCons.NDMP_NO_ERR;

		if (ndmpdData.getState() != NdmpCons.NDMP_DATA_STATE_IDLE) {
			// Outside IDLE, only a TCP request against a CONNECTED data side with the mover in
			// DATA mode is accepted; errcode then stays NO_ERR, no socket is opened, and
			// ndmpdData's data input stream is used below.
			if (
			    ndmpdMover.getMode() != NdmpCons.NDMP_MOVER_MODE_DATA ||
			    ndmpdData.getState() != NdmpCons.NDMP_DATA_STATE_CONNECTED ||
			    dataConnectionType != NdmpCons.NDMP_ADDR_TCP
			   )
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

					// Packed address to dotted text, high byte first: 0x0A000002 gives 10.0.0.2.
					String addr = new StringBuffer().
										append(String.valueOf((tcpIpAddr >> 24) & 0xFF)).
										append(".").
										append(String.valueOf((tcpIpAddr >> 16) & 0xFF)).
										append(".").
										append(String.valueOf((tcpIpAddr >> 8) & 0xFF)).
										append(".").
										append(String.valueOf(tcpIpAddr & 0xFF)).
										toString();

					try {
						// the port arrives as a signed short
						int port =  new Short(tcpPort).intValue();
						// Converts the signed short to an unsigned port: -25536 becomes 40000.
						if (port < 0)
							port = port + 65536;
						socket = new Socket(InetAddress.getByName(addr), port );
						ndmpdData.setSocket(socket);
						// Type, resolved peer address and raw port are stored only after the
						// connect succeeds; on IOException ndmpdData keeps its earlier values and
						// the reply is IO_ERR.
						ndmpdData.setDataConnectionType(dataConnectionType);
						ndmpdData.setTcpIpAddr(socket.getInetAddress());
						ndmpdData.setTcpPort(tcpPort);
					}
					catch(IOException e){
						throwable = e;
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


				InputStream is = null;

				switch (dataConnectionType) {
					case NdmpCons.NDMP_ADDR_TCP:
						is = ndmpdData.getDataInputStream();
					break;

					default:
						is = ndmpdMover.getMoveletInputStream();
						// The mover stream counts only when the mover is in WRITE mode; otherwise
						// is stays null and the reply becomes DEV_NOT_OPEN.
						if (ndmpdMover.getMode() != NdmpCons.NDMP_MOVER_MODE_WRITE)
							is = null;
				}

				if (is != null) {
					ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_ACTIVE);

					// Only a local link moves the mover to ACTIVE; over TCP the mover state is not
					// touched.
					if (ndmpdData.getDataConnectionType() == NdmpCons.NDMP_ADDR_LOCAL)
						ndmpdMover.setState(NdmpdMover.STATE_ACTIVE);

					ndmpdData.setOperation(NdmpCons.NDMP_DATA_OP_RESTORE);
					ndmpdData.startRecoverDumplet(pval, is, fileInfo);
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
		// errcode is read from ErrStrings below, so this log is meaningful only after execute.
		debug.println(30,"Data connection type: " + dataConnectionType);

		if (dataConnectionType == NdmpCons.NDMP_ADDR_TCP) {
			debug.println(30,"TCP Addr: " + ndmpdData.getTcpIpAddr());
			debug.println(30,"TCP Port: " + ndmpdData.getTcpPort());
		}
		debug.println(30,"Number of environment variables: " + envVarCount);
		debug.println(30,"Restore type: " + butype);

		debug.println(30,"Error code: " + NdmpCons.ErrStrings[errcode]);

		if (throwable != null)
			debug.println(50, throwable, "IOException: ");
	}

	protected NdmpdMessageDataStartRecoverV2Reply(int messageId, NdmpdData ndmpdData,
	                                              NdmpdMover  ndmpdMover,
	                                              NdmpdInput input, NdmpdOutput output)
	{
		super(messageId);
		method           = NdmpCons.NDMP_DATA_START_RECOVER;
		name             = "NDMP_DATA_START_RECOVER_V2";

		this.ndmpdData   = ndmpdData;
		this.ndmpdMover  = ndmpdMover;
		this.input       = input;
		this.output      = output;
	}
}
