/*
 * Sends an outgoing file-history add-directory message built from an array of directory entries.
 * Each entry is written as a counted list of names, then its node and parent, each split into a
 * high and a low word.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageFhAddDirRequest extends NdmpdMessage {

    private NdmpFhDir[] dirs;

    protected void readBody() throws IOException {}

    protected void execute() throws IOException {

        synchronized (output) {
            output.markStartRec();
            writeHeader();
            output.putLong(dirs.length);
            for (int i = 0; i < dirs.length; i++) {
                output.putLong(dirs[i].name_cnt);
                // Consumes the entry's name list in place: nfnptr moves on and name_cnt drops to
                // zero, so after execute the entries no longer hold their names and cannot be sent
                // again as they were.
                while (dirs[i].name_cnt > 0) {
                    output.putLong(dirs[i].nfnptr.fs_type);
                    output.putString(dirs[i].nfnptr.ndmp_path1);
                    // Only a name whose fs_type is 1 carries a second path string.
                    if (dirs[i].nfnptr.fs_type == 1) {
                        output.putString(dirs[i].nfnptr.ndmp_path2);
                    }
                    dirs[i].nfnptr = dirs[i].nfnptr.next;
                    dirs[i].name_cnt--;
                }
                output.putLong(NdmpCons.getHighWord(dirs[i].node));
                output.putLong(NdmpCons.getLowWord(dirs[i].node));
                output.putLong(NdmpCons.getHighWord(dirs[i].parent));
                output.putLong(NdmpCons.getLowWord(dirs[i].parent));
            }

            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug dbg) {
        dbg.println(20, "Message " + name + " sent");
        printHeader(dbg);
        dbg.println(30, "Number of directories: " + dirs.length);
    }

    protected NdmpdMessageFhAddDirRequest(NdmpdOutput output_, NdmpFhDir[] dirs_) {
        super();
        method = NdmpCons.NDMP_FH_ADD_DIR;
        name = "NDMP_FH_ADD_DIR";
        dirs = dirs_;
        output = output_;
    }
}
