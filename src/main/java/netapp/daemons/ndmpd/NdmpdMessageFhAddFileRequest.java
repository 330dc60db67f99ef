/*
 * Sends an outgoing file-history add-file message for an array of file entries. Each entry is
 * written as a counted list of names, a counted list of stat records, then its node and
 * file-history info, each as a high and a low word.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageFhAddFileRequest extends NdmpdMessage {

    private NdmpFhFile[] paths;

    protected void readBody() throws IOException {}

    protected void execute() throws IOException {

        synchronized (output) {
            output.markStartRec();
            writeHeader();
            output.putLong(paths.length);
            for (int i = 0; i < paths.length; i++) {
                output.putLong(paths[i].name_cnt);
                // Walks the name list by moving nfnptr and lowering name_cnt on the entry itself,
                // so writing the message uses up the entry.
                while (paths[i].name_cnt > 0) {
                    output.putLong(paths[i].nfnptr.fs_type);
                    output.putString(paths[i].nfnptr.ndmp_path1);
                    // A second path string follows only when the name's fs_type is 1.
                    if (paths[i].nfnptr.fs_type == 1) {
                        output.putString(paths[i].nfnptr.ndmp_path2);
                    }
                    paths[i].nfnptr = paths[i].nfnptr.next;
                    paths[i].name_cnt--;
                }
                output.putLong(paths[i].stat_cnt);
                // Each stat record is twelve longs: nine attribute fields, the size as high then
                // low word, and the link count. The stat list is used up in place like the name
                // list.
                while (paths[i].stat_cnt > 0) {
                    output.putLong(paths[i].nfsptr.invalid);
                    output.putLong(paths[i].nfsptr.fs_type);
                    output.putLong(paths[i].nfsptr.ftype);
                    output.putLong(paths[i].nfsptr.mtime);
                    output.putLong(paths[i].nfsptr.atime);
                    output.putLong(paths[i].nfsptr.ctime);
                    output.putLong(paths[i].nfsptr.owner);
                    output.putLong(paths[i].nfsptr.group);
                    output.putLong(paths[i].nfsptr.fattr);
                    output.putLong(NdmpCons.getHighWord(paths[i].nfsptr.size));
                    output.putLong(NdmpCons.getLowWord(paths[i].nfsptr.size));
                    output.putLong(paths[i].nfsptr.links);
                    paths[i].nfsptr = paths[i].nfsptr.next;
                    paths[i].stat_cnt--;
                }
                output.putLong(NdmpCons.getHighWord(paths[i].node));
                output.putLong(NdmpCons.getLowWord(paths[i].node));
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

    protected NdmpdMessageFhAddFileRequest(NdmpdOutput output_, NdmpFhFile[] paths_) {
        super();
        method = NdmpCons.NDMP_FH_ADD_FILE;
        name = "NDMP_FH_ADD_FILE";
        paths = paths_;
        output = output_;
    }
}
