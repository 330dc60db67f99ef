/*
 * Sends an outgoing Unix-style add-directory message: a count, then for each entry its name, node
 * and parent.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageFhAddUnixDirRequest extends NdmpdMessage {

    private NdmpFhUnixDir[] dirs;

    protected void readBody() throws IOException {}

    protected void execute() throws IOException {

        synchronized (output) {
            output.markStartRec();
            writeHeader();
            output.putLong(dirs.length);
            for (int i = 0; i < dirs.length; i++) {
                output.putString(dirs[i].name);
                // Unlike the generic directory message, node and parent are each written with one
                // putLong rather than split into high and low words.
                output.putLong(dirs[i].node);
                output.putLong(dirs[i].parent);
            }

            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug dbg) {
        dbg.println(20, "Message " + name + " sent");
        printHeader(dbg);
        dbg.println(30, "Number of dirs: " + dirs.length);
    }

    protected NdmpdMessageFhAddUnixDirRequest(NdmpdOutput output_, NdmpFhUnixDir[] dirs_) {
        super();
        method = NdmpCons.NDMP_FH_ADD_UNIX_DIR;
        name = "NDMP_FH_ADD_UNIX_DIR";
        dirs = dirs_;
        output = output_;
    }
}
