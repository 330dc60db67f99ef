/*
 * Sends an outgoing Unix-style add-path message: a count, then for each path its name followed by
 * type, timestamps, owner ids, mode, size and file-history info.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageFhAddUnixPathRequest extends NdmpdMessage {

    private NdmpFhUnixPath[] paths;

    protected void readBody() throws IOException {}

    protected void execute() throws IOException {

        synchronized (output) {
            output.markStartRec();
            writeHeader();
            output.putLong(paths.length);
            for (int i = 0; i < paths.length; i++) {
                // The name leads each entry, and unlike the Unix node message no node number is
                // written.
                output.putString(paths[i].name);
                output.putLong(paths[i].ftype);
                output.putLong(paths[i].mtime);
                output.putLong(paths[i].atime);
                output.putLong(paths[i].ctime);
                output.putLong(paths[i].uid);
                output.putLong(paths[i].gid);
                output.putLong(paths[i].mode);
                // Size and fh_info are each sent as a high word, then a low word.
                output.putLong(NdmpCons.getHighWord(paths[i].size));
                output.putLong(NdmpCons.getLowWord(paths[i].size));
                output.putLong(NdmpCons.getHighWord(paths[i].fh_info));
                output.putLong(NdmpCons.getLowWord(paths[i].fh_info));
            }

            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug dbg) {
        dbg.println(20, "Message " + name + " sent");
        printHeader(dbg);
        dbg.println(30, "Number of files: " + paths.length);
    }

    protected NdmpdMessageFhAddUnixPathRequest(NdmpdOutput output_, NdmpFhUnixPath[] paths_) {
        super();
        method = NdmpCons.NDMP_FH_ADD_UNIX_PATH;
        name = "NDMP_FH_ADD_UNIX_PATH";
        paths = paths_;
        output = output_;
    }
}
