/*
 * Sends an outgoing debug log message with a level and text given by the caller. readBody is empty
 * because this side only writes the message.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageLogDebugRequest extends NdmpdMessage {

    private int level;
    private String message;

    protected void readBody() throws IOException {}

    protected void execute() throws IOException {

        synchronized (output) {
            output.markStartRec();
            writeHeader();
            // The body holds the level, then the message string.
            output.putLong(level);
            output.putString(message);
            output.markEndRec();
        }
    }

    /**
     * After sending, logs the header, the level and the text at detail level 30.
     */
    protected void writeLog(NdmpDebug dbg) {
        dbg.println(20, "Message " + name + " sent");
        printHeader(dbg);
        dbg.println(30, "Level: " + level);
        dbg.println(30, "Log message: " + message);
    }

    protected NdmpdMessageLogDebugRequest(NdmpdOutput output_, int level_, String message_) {
        super();
        method = NdmpCons.NDMP_LOG_DEBUG;
        name = "NDMP_LOG_DEBUG";
        level = level_;
        message = message_;
        output = output_;
    }
}
