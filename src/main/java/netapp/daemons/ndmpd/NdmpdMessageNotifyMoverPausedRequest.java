/*
 * Sends one NDMP_NOTIFY_MOVER_PAUSED notification. The constructor stores a reason code and a
 * 64-bit seek position, and execute writes them after the header as one locked output record.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageNotifyMoverPausedRequest extends NdmpdMessage {
    private int  reasoncode;
    private long seekPosition;

    protected void
    readBody() throws IOException {
	// doesn't need a thing
    }

    protected void
    execute() throws IOException {
	synchronized(output) {
	    output.markStartRec();

	    writeHeader();

	    output.putLong(reasoncode);

	    // The seek position is split by NdmpCons.getHighWord and getLowWord into two fields, high
	    // word first, after the reason code.
	    output.putLong(NdmpCons.getHighWord(seekPosition));
	    output.putLong(NdmpCons.getLowWord(seekPosition));

	    output.markEndRec();
	}
    }

    protected void
    writeLog(NdmpDebug debug) {
	debug.println(20,  "Message "+name+" sent");
	printHeader(debug);
	debug.println(30, "Reason: "+reasoncode);
	debug.println(30, "Seekposition: "+seekPosition);
    }

    protected
    NdmpdMessageNotifyMoverPausedRequest(NdmpdOutput output, int reasoncode
				     , long seekPosition) {
	method = 		NdmpCons.NDMP_NOTIFY_MOVER_PAUSED;
	name =	 		"NDMP_NOTIFY_MOVER_PAUSED";
	this.reasoncode =	reasoncode;
	this.seekPosition =	seekPosition;
	this.output = 		output;
    }
}
