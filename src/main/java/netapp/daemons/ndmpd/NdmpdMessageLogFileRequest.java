/*
 * Sends an outgoing log-file message that reports a file name and its error code. The name field
 * here hides the inherited message name, so the message name is set and read through super.name.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageLogFileRequest extends NdmpdMessage {

    private String name;
    private int err;

    protected void readBody() throws IOException {}

    protected void execute() throws IOException {

        synchronized (output) {
            output.markStartRec();
            writeHeader();
            output.putString(name);
            if (version < 3) { // versions before 3 carry an extra short
                output.putShort(Integer.valueOf(0).shortValue());
            }
            output.putLong(err);
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug dbg) {
        dbg.println(20, "Message " + super.name + " sent");
        printHeader(dbg);
        dbg.println(30, "File name: " + name);
        // err indexes ErrStrings directly, so it must be a code that the table covers.
        dbg.println(30, "File error: " + NdmpCons.ErrStrings[err]);
    }

    protected NdmpdMessageLogFileRequest(NdmpdOutput output_, String name_, int err_) {
        super();
        method = NdmpCons.NDMP_LOG_FILE;
        super.name = "NDMP_LOG_FILE";
        name = name_;
        err = err_;
        output = output_;
    }
}
