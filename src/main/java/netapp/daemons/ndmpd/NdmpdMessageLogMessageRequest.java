/*
 * Sends an outgoing log message with a log type, a message id and text, all given by the caller
 * and written in that order after the header.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageLogMessageRequest extends NdmpdMessage {

    private int logType;
    private int messageId;
    private String entry;

    protected void readBody() throws IOException {}

    protected void execute() throws IOException {

        synchronized (output) {
            output.markStartRec();
            writeHeader();
            output.putLong(logType);
            output.putLong(messageId);
            output.putString(entry);
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug dbg) {
        dbg.println(20, "Message " + name + " sent");
        printHeader(dbg);
        dbg.println(30, "Log type: " + logType);
        dbg.println(30, "Message id: " + messageId);
        dbg.println(30, "Log message: " + entry);
    }

    protected NdmpdMessageLogMessageRequest(NdmpdOutput output_, int logType_, int messageId_,
            String entry_) {
        // Uses the superclass constructor with no arguments, as the other outgoing requests here
        // do, and sets method and name itself.
        super();
        method = NdmpCons.NDMP_LOG_MESSAGE;
        name = "NDMP_LOG_MESSAGE";
        logType = logType_;
        messageId = messageId_;
        entry = entry_;
        output = output_;
    }
}
