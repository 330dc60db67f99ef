/*
 * Sends an outgoing file-history add-node message for an array of node entries. Each entry is
 * written as a counted list of stat records, then its node and file-history info, each split into
 * a high and a low word.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageFhAddNodeRequest extends NdmpdMessage {

    private NdmpFhNode[] nodes;

    protected void readBody() throws IOException {}

    protected void execute() throws IOException {

        synchronized (output) {
            output.markStartRec();
            writeHeader();
            output.putLong(nodes.length);
            for (int i = 0; i < nodes.length; i++) {
                output.putLong(nodes[i].stat_cnt);
                // Consumes the stat list in place: nfsptr moves on and stat_cnt reaches zero, so
                // the same entries cannot be written again with their stats. Each record is nine
                // attribute longs, the size as two words, then the link count.
                while (nodes[i].stat_cnt > 0) {
                    output.putLong(nodes[i].nfsptr.invalid);
                    output.putLong(nodes[i].nfsptr.fs_type);
                    output.putLong(nodes[i].nfsptr.ftype);
                    output.putLong(nodes[i].nfsptr.mtime);
                    output.putLong(nodes[i].nfsptr.atime);
                    output.putLong(nodes[i].nfsptr.ctime);
                    output.putLong(nodes[i].nfsptr.owner);
                    output.putLong(nodes[i].nfsptr.group);
                    output.putLong(nodes[i].nfsptr.fattr);
                    output.putLong(NdmpCons.getHighWord(nodes[i].nfsptr.size));
                    output.putLong(NdmpCons.getLowWord(nodes[i].nfsptr.size));
                    output.putLong(nodes[i].nfsptr.links);
                    nodes[i].nfsptr = nodes[i].nfsptr.next;
                    nodes[i].stat_cnt--;
                }
                output.putLong(NdmpCons.getHighWord(nodes[i].node));
                output.putLong(NdmpCons.getLowWord(nodes[i].node));
                output.putLong(NdmpCons.getHighWord(nodes[i].fh_info));
                output.putLong(NdmpCons.getLowWord(nodes[i].fh_info));
            }

            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug dbg) {
        dbg.println(20, "Message " + name + " sent");
        printHeader(dbg);
        dbg.println(30, "Number of nodes: " + nodes.length);
    }

    protected NdmpdMessageFhAddNodeRequest(NdmpdOutput output_, NdmpFhNode[] nodes_) {
        super();
        method = NdmpCons.NDMP_FH_ADD_NODE;
        name = "NDMP_FH_ADD_NODE";
        nodes = nodes_;
        output = output_;
    }
}
