/*
 * Sends one NDMP_NOTIFY_MOVER_HALTED notification. The constructor stores a reason code and text,
 * and execute writes header, code and text as one record while holding the output lock.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageNotifyMoverHaltedRequest extends NdmpdMessage {
    private int  reasoncode;
    private String  reasonString;

    protected void
    readBody() throws IOException {
	// doesn't need a thing
    }

    protected void
    execute() throws IOException {
	synchronized(output) {
	    output.markStartRec();

	    writeHeader();

	    // The code is written before the text; the receiver reads the fields in this order.
	    output.putLong(reasoncode);
	    output.putString(reasonString);

	    output.markEndRec();
	}
    }

    protected void
    writeLog(NdmpDebug debug) {
	debug.println(20,  "Message "+name+" sent");
	printHeader(debug);
	debug.println(30, "Reason: "+reasoncode);
	debug.println(30, "Text: "+reasonString);
    }

    protected
    NdmpdMessageNotifyMoverHaltedRequest(NdmpdOutput output
			, int reasoncode, String reasonString) {
	method = 		NdmpCons.NDMP_NOTIFY_MOVER_HALTED;
	name =	 		"NDMP_NOTIFY_MOVER_HALTED";
	this.reasoncode =	reasoncode;
	this.reasonString =	reasonString;
	this.output = 		output;
    }
}
