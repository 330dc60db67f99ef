/*
 * Turns events from the dump side into outgoing NDMP notification messages: each public method
 * builds an NdmpdMessage bound to the shared output, executes it, then writes it to the debug log.
 * The owner must call setVersion, setNdmpdMover and setNdmpdData before the mover and data methods
 * are used, because those methods read the version and dereference the mover and data objects.
 * seek either drives a local mover directly or sends a data-read notification. aborted and
 * finished move the data service into a halted state, record the halt reason and update the
 * server's backup or restore counters.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

public class NdmpdServerIf {
	
	private NdmpDebug debugLog;
	private NdmpdOutput output;
	private NdmpdMover ndmpdMover;
	private NdmpdData ndmpdData;
	/**
	 * Only ever compared against 1; any other value, including the default 0 when setVersion is
	 * never called, takes the later-protocol path.
	 */
	private short		version;

	protected void setNdmpdData(NdmpdData data){
		ndmpdData = data;
	}
	
	protected void setNdmpdMover(NdmpdMover m){
		ndmpdMover = m;
	}
	
	protected void setVersion(short v ){
		version = v;
	}
	/**
	 * Forwards to NdmpDebug.println, which takes the throwable before the text.
	 */
	void debugLog(int ndmpVerbosity, String logLog, Throwable e){
		debugLog.println(ndmpVerbosity, e, logLog );
	}

	/* attribute functions; available for all protocols */
	public void fhAddPath(NdmpFhUnixPath p[])throws IOException{
		// Every request follows the same order: construct, execute, then log. If execute throws,
		// nothing is logged for that message.
		NdmpdMessage m = new NdmpdMessageFhAddUnixPathRequest( output,  p  );
		m.execute();
		m.writeLog(debugLog);
	}
	public void fhAddPath(NdmpFhFile f[])throws IOException{
		NdmpdMessage m = new NdmpdMessageFhAddFileRequest( output,  f );
		m.execute();
		m.writeLog(debugLog);
	}
	public void fhAddDir (NdmpFhUnixDir d[])throws IOException {
		NdmpdMessage m = new NdmpdMessageFhAddUnixDirRequest( output,  d );
		m.execute();
		m.writeLog(debugLog);
	}
	public void fhAddDir (NdmpFhDir d[])throws IOException {
		NdmpdMessage m = new NdmpdMessageFhAddDirRequest( output,  d );
		m.execute();
		m.writeLog(debugLog);
	}

    public void fhAddNode(NdmpFhUnixNode node[])throws IOException{
        NdmpdMessage m = new NdmpdMessageFhAddUnixNodeRequest(output,  node);
        m.execute();
        m.writeLog(debugLog);
    }

    public void fhAddNode(NdmpFhNode node[])throws IOException{
        NdmpdMessage m = new NdmpdMessageFhAddNodeRequest(output,  node);
        m.execute();
        m.writeLog(debugLog);
    }

	/* logging functions; available for all protocols */
	public void logLog(String msg)throws IOException{
		NdmpdMessage m = new NdmpdMessageLogLogRequest( output,  msg );
		m.execute();
		m.writeLog(debugLog);
	}
	public void logDebug(int ndmpVerbosity, String msg)throws IOException{
		NdmpdMessage m = new NdmpdMessageLogDebugRequest( output,  ndmpVerbosity, msg );
		m.execute();
		m.writeLog(debugLog);
	}
	public void logMessage(int CategoryNDMPMsgCode, int ndmpVerbosity, String msg)throws IOException{
		NdmpdMessage m = new NdmpdMessageLogMessageRequest( output,  CategoryNDMPMsgCode, ndmpVerbosity, msg );
		m.execute();
		m.writeLog(debugLog);
	}
	public void fileRecovered(String path, int status)throws IOException{
	    NdmpdMessage m = new NdmpdMessageLogFileRequest( output,  path, status );
		m.execute();
		m.writeLog(debugLog); 
	}

	/* control functions; available for all protocols */
	/* mover control (protocol version 2) */
	public void moverHalted(int reason, String msg)throws IOException{
		// Version 1 has no mover-halted notification, so the call is dropped without sending
		// anything.
		if( version==1 )
			return; // protocol version 1 ; perform nothing 
		NdmpdMessage m = new NdmpdMessageNotifyMoverHaltedRequest( output,  reason, msg );
		m.execute();
		m.writeLog(debugLog);
	}
	public void moverPaused(int reason)throws IOException{
		NdmpdMessage m;
    // Version 1 uses the older paused request, which has no seek position. Later versions send 0
    // as the position.
    if( version == 1 ){
			m = new NdmpdMessageNotifyPausedRequest( output,  reason );
    }
    else
			m = new NdmpdMessageNotifyMoverPausedRequest( output,  reason, 0 );
		m.execute();
		m.writeLog(debugLog);
	}
	public void moverPausedSeek(long seekPosition)throws IOException{
		if( version==1 )
			return; // protocol version 1 ; perform nothing 
		// Carries the position at which the mover must resume. Under version 1 nothing is sent.
		NdmpdMessage m = new NdmpdMessageNotifyMoverPausedRequest( output,  NdmpdMover.PR_SEEK, seekPosition );
    	m.execute();
		m.writeLog(debugLog);
	}

	/* data control (protocol versions 1 & 2) */
	public void seek(long seekPosition, long byteCount)throws IOException{
		// With a local connection the mover runs in this process, so the seek is applied to it
		// directly instead of being sent as a message.
		if( ndmpdData.getDataConnectionType() == NdmpCons.NDMP_ADDR_LOCAL) {
			// The mover is repositioned only when its previous read window is used up and it is
			// active. Otherwise the request is ignored and no message goes out; for example, with
			// 512 bytes still left to read, nothing happens.
			if( ndmpdMover.getBytesLeftToRead()<=0 && ndmpdMover.getState()==NdmpdMover.STATE_ACTIVE) {
				ndmpdMover.setReadOffset( seekPosition );
				ndmpdMover.setReadLen( byteCount );
				ndmpdMover.continueStreamUser();  
			}
		} else {
			NdmpdMessage m = new NdmpdMessageNotifyDataReadRequest( output,  seekPosition, byteCount );
			m.execute();
			m.writeLog(debugLog);
		}
	}
	public void aborted(int reason, String msg)throws IOException{
		NdmpdMessage m;
		int newState;
		
		// The message is built before the state change but sent after it, so the data state is
		// already halted when the notification is written.
		m = new NdmpdMessageNotifyDataHaltedRequest(output, reason, msg);

		// Version 1 halts the data service and resets the mover to IDLE; later versions only
		// halt the data service.
		if( version == 1 ){
			newState = NdmpCons.NDMP_DATA_STATE_HALTED_v1;
			ndmpdMover.setState(NdmpdMover.STATE_IDLE);     // IDLE
		} else {
			newState = NdmpCons.NDMP_DATA_STATE_HALTED;
		}
		
		// The socket is cleared only when setState returns true; otherwise it is left as it was.
		if( ndmpdData.setState( newState ) ) {
			ndmpdData.setSocket( null );
		}
		

		m.execute();
		m.writeLog(debugLog);
		
		// If execute throws, neither the halt reason nor the counters are updated.
		ndmpdData.setHaltReason(reason);
		
		// Any operation other than backup is counted as a restore, with msg passed as the failure
		// text.
		if (ndmpdData.getOperation() == NdmpCons.NDMP_DATA_OP_BACKUP){
	              NdmpServer.incNumBackups(false, msg);
        	}else
                      NdmpServer.incNumRestores(false, msg);
	}
	public void finished(String msg)throws IOException{
		NdmpdMessage m;
		int newState;
		
		// Same sequence as aborted, but with the successful halt reason and the success counters.
		m = new NdmpdMessageNotifyDataHaltedRequest( output, NdmpCons.NDMP_DATA_HALT_SUCCESSFUL, msg );

		if( version == 1 ){
			newState = NdmpCons.NDMP_DATA_STATE_HALTED_v1;
			ndmpdMover.setState(NdmpdMover.STATE_IDLE);     // IDLE
		} else {
			newState = NdmpCons.NDMP_DATA_STATE_HALTED;
		}
		
		if( ndmpdData.setState( newState ) ) { 
			ndmpdData.setSocket( null );
		}
		
		m.execute();
		m.writeLog(debugLog);
		
		ndmpdData.setHaltReason(NdmpCons.NDMP_DATA_HALT_SUCCESSFUL);
		
		if (ndmpdData.getOperation() == NdmpCons.NDMP_DATA_OP_BACKUP)
				NdmpServer.incNumBackups(true/*success*/, null);
		else
				NdmpServer.incNumRestores(true/*success*/, null);
	}

	protected NdmpdServerIf(NdmpDebug debugLog, NdmpdOutput output) {
		this.debugLog     = debugLog;
		this.output        = output;
	}
}
