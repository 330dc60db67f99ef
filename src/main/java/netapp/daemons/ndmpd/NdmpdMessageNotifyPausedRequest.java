/*
 * Sends one NDMP_NOTIFY_PAUSED notification that carries only a reason code. execute writes the
 * header, the code and two fixed zero fields as one record under the output lock.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageNotifyPausedRequest extends NdmpdMessage {
    private int  reasoncode;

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
	    // The constructor takes no value for these two fields, so they are always sent as zero.
	    output.putLong(0);
	    output.putLong(0);

	    output.markEndRec();
	}
    }

    protected void
    writeLog(NdmpDebug debug) {
	debug.println(20,  "Message "+name+" sent");
	printHeader(debug);
	debug.println(30, "Reason: "+reasoncode);
    }

    protected
    NdmpdMessageNotifyPausedRequest(NdmpdOutput output, int reasoncode) {
	method = 		NdmpCons.NDMP_NOTIFY_PAUSED;
	name =	 		"NDMP_NOTIFY_PAUSED";
	this.reasoncode =	reasoncode;
	this.output = 		output;
    }
}
