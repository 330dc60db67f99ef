/*
 * Sends one NDMP_NOTIFY_DATA_READ notification. The constructor stores an offset and a length, and
 * execute writes them after the header as one record under the output lock. writeLog prints the
 * same values.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageNotifyDataReadRequest extends NdmpdMessage {
    private long  offset;
    private long  length;

    protected void
    readBody() throws IOException {
	// doesn't need a thing
    }

    protected void
    execute() throws IOException {
	synchronized(output) {
	    output.markStartRec();

	    writeHeader();

	    // Each 64-bit value goes out as two fields, split by NdmpCons.getHighWord and getLowWord,
	    // with the high word first; the offset pair precedes the length pair.
	    output.putLong(NdmpCons.getHighWord(offset));
	    output.putLong(NdmpCons.getLowWord(offset));

	    output.putLong(NdmpCons.getHighWord(length));
	    output.putLong(NdmpCons.getLowWord(length));

	    output.markEndRec();
	}
    }

    protected void
    writeLog(NdmpDebug debug) {
	debug.println(20,  "Message "+name+" sent");
	printHeader(debug);
	debug.println(30, "Offset: "+offset);
	debug.println(30, "Length: "+length);
    }

    protected
    NdmpdMessageNotifyDataReadRequest(NdmpdOutput output
					, long offset
					, long length) {
	method = 	NdmpCons.NDMP_NOTIFY_DATA_READ;
	name =	 	"NDMP_NOTIFY_DATA_READ";
	this.offset =	offset;
	this.length =	length;
	this.output = 	output;
    }
}
