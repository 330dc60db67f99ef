/*
 * Starts a local backup for the first protocol version. readBody takes the backup type and
 * environment pairs; execute checks that both data and mover are idle, links them locally with the
 * mover in write mode, loads the named dumplet and starts it writing into the mover's output
 * stream. The reply holds only the error code.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

class NdmpdMessageDataStartBackupV1Reply extends NdmpdMessage {

	private NdmpdData        ndmpdData;
	private NdmpdMover       ndmpdMover;

	private String           butype;
	private int              len;
	private Properties       pval;
	private int              errcode;
	private Throwable        throwable;

	protected void readBody()
	throws IOException
	{
		butype = input.getString();
		len    = input.getLong();

		pval   = new Properties();

		// Each environment entry is a name string followed by a value string; a zero or negative
		// count leaves pval empty.
		for (int i=0; i<len; i++)
			pval.put(input.getString(), input.getString());
	}

	protected void execute()
	throws IOException
	{
		errcode = NdmpCons.NDMP_NO_ERR;

		if (ndmpdData.getState() != NdmpCons.NDMP_DATA_STATE_IDLE ||
		    ndmpdMover.getState() != NdmpdMover.STATE_IDLE
		   ) {
			errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
		}
		else {
			// Both sides are set to local here, so the local-connection check further down always
			// holds on this path.
			ndmpdData.setDataConnectionType(NdmpCons.NDMP_ADDR_LOCAL);
			ndmpdMover.setMode(NdmpCons.NDMP_MOVER_MODE_WRITE);
			ndmpdMover.setDataConnectionType(NdmpCons.NDMP_ADDR_LOCAL);
		}

		if (errcode == NdmpCons.NDMP_NO_ERR)
			try {
				ndmpdData.loadDumplet(butype);


				OutputStream os = ndmpdMover.getMoveletOutputStream();
				if (os != null) {
					ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_ACTIVE);

					if (ndmpdData.getDataConnectionType() == NdmpCons.NDMP_ADDR_LOCAL) {
						// The mover is stepped through LISTEN and then ACTIVE in one go; no
						// separate listen request is involved.
						ndmpdMover.setState(NdmpdMover.STATE_LISTEN);
						ndmpdMover.setState(NdmpdMover.STATE_ACTIVE);
					}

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

		synchronized (output) {
			output.markStartRec();
			writeHeader();
			output.putLong(errcode);
			output.markEndRec();
		}
	}

	protected void writeLog(NdmpDebug debug)
	{
		debug.println(30,"Backup type: " + butype);
		debug.println(30,"Number of environment variables: " + len);
		debug.println(30,"Error code: " + NdmpCons.ErrStrings[errcode]);

		if (throwable != null)
			debug.println(50, throwable, "Exception: ");
	}

	protected NdmpdMessageDataStartBackupV1Reply(int messageId, NdmpdData ndmpdData,
	                                             NdmpdMover ndmpdMover,
	                                             NdmpdInput input, NdmpdOutput output)
	{
		super(messageId);
		method           = NdmpCons.NDMP_DATA_START_BACKUP;
		name             = "NDMP_DATA_START_BACKUP_V1";

		this.ndmpdData   = ndmpdData;
		this.ndmpdMover  = ndmpdMover;
		this.input       = input;
		this.output      = output;
	}
}
