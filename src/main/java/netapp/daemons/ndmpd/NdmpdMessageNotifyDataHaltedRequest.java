/*
 * Sends one NDMP_NOTIFY_DATA_HALTED notification. The constructor stores the reason code and text,
 * execute writes them after the shared header as a single output record, and writeLog reports what
 * was sent.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageNotifyDataHaltedRequest extends NdmpdMessage {
    private int  reasoncode;
    private String  reasonString;

    protected void
    execute() throws IOException {
	// Other threads that also lock output cannot write between the start and end marks of this
	// record.
	synchronized(output) {
	    output.markStartRec();

	    writeHeader();

	    output.putLong(reasoncode);
	    output.putString(reasonString);

	    output.markEndRec();
	}
    }

    protected void
    writeLog(NdmpDebug debug) {
	debug.println(20,  "Message: "+name+" sent");
	printHeader(debug);
	debug.println(30, "Reason: "+reasoncode);
	debug.println(30, "Text: "+reasonString);
    }

    protected
    NdmpdMessageNotifyDataHaltedRequest(NdmpdOutput output, int reasoncode
				, String reasonString) {
	method = 		NdmpCons.NDMP_NOTIFY_DATA_HALTED;
	name =	 		"NDMP_NOTIFY_DATA_HALTED";
	this.reasoncode =	reasoncode;
	this.reasonString =	reasonString;
	this.output = 		output;
    }
}
