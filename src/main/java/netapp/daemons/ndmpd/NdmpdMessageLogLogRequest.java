/*
 * Sends an outgoing log message whose body is one text entry given by the caller, and logs it
 * after sending.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageLogLogRequest extends NdmpdMessage {

    private String entry;

    protected void readBody() throws IOException {}

    protected void execute() throws IOException {

        synchronized (output) {
            output.markStartRec();
            writeHeader();
            // The entry string is the whole body after the header.
            output.putString(entry);
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug dbg) {
        dbg.println(20, "Message " + name + " sent");
        printHeader(dbg);
        dbg.println(30, "Log message: " + entry);
    }

    protected NdmpdMessageLogLogRequest(NdmpdOutput output_, String entry_) {
        super();
        method = NdmpCons.NDMP_LOG_LOG;
        name = "NDMP_LOG_LOG";
        entry = entry_;
        output = output_;
    }
}
