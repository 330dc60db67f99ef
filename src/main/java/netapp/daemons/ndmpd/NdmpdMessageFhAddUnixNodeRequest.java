/*
 * Sends an outgoing Unix-style add-node message: a count, then for each node its type, three
 * timestamps, owner ids, mode, size, file-history info and node number.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageFhAddUnixNodeRequest extends NdmpdMessage {

    private NdmpFhUnixNode[] nodes;

    protected void readBody() throws IOException {}

    protected void execute() throws IOException {

        // The whole message is written as one record while this thread holds the output lock.
        synchronized (output) {
            output.markStartRec();
            writeHeader();
            output.putLong(nodes.length);
            for (int i = 0; i < nodes.length; i++) {
                output.putLong(nodes[i].ftype);
                output.putLong(nodes[i].mtime);
                output.putLong(nodes[i].atime);
                output.putLong(nodes[i].ctime);
                output.putLong(nodes[i].uid);
                output.putLong(nodes[i].gid);
                output.putLong(nodes[i].mode);
                // Size and fh_info each take two longs, high word first, while node is written as
                // a single value and comes last.
                output.putLong(NdmpCons.getHighWord(nodes[i].size));
                output.putLong(NdmpCons.getLowWord(nodes[i].size));
                output.putLong(NdmpCons.getHighWord(nodes[i].fh_info));
                output.putLong(NdmpCons.getLowWord(nodes[i].fh_info));
                output.putLong(nodes[i].node);
            }

            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug dbg) {
        dbg.println(20, "Message " + name + " sent");
        printHeader(dbg);
        dbg.println(30, "Number of nodes: " + nodes.length);
    }

    protected NdmpdMessageFhAddUnixNodeRequest(NdmpdOutput output_, NdmpFhUnixNode[] nodes_) {
        super();
        method = NdmpCons.NDMP_FH_ADD_UNIX_NODE;
        name = "NDMP_FH_ADD_UNIX_NODE";
        nodes = nodes_;
        output = output_;
    }
}
