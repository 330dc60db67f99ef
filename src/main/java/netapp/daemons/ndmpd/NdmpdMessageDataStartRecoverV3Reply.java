/*
 * Handles a version 3 data start-recover request and sends its reply. readBody decodes the
 * environment variables, the files to restore and the backup type into fields. execute then checks
 * that the data side is connected, loads the dumplet for that backup type, takes an input stream
 * from the TCP data connection or the mover, and starts the restore. Every outcome becomes one
 * error code, which is sent as the reply body and later printed by writeLog with any caught
 * throwable.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

class NdmpdMessageDataStartRecoverV3Reply extends NdmpdMessage {

    private NdmpdData ndmpdData;
    private NdmpdMover ndmpdMover;
    private int dataConnectionType;
    private int tcpIpAddr;
    private short tcpPort;

    private int len;
    private int envVarCount;
    private NdmpdFileInfo[] fileInfo;
    private Properties pval;
    private String butype;
    private int errcode;
    private Throwable throwable;

    /**
     * Reads the body in wire order: a count of environment pairs, each pair as two strings, a file
     * count, one entry per file, and last the backup type string.
     */
    protected void readBody() throws IOException {
        pval = new Properties();
        envVarCount = input.getLong();
        for (int i = 0; i < envVarCount; i++) {
            // Java evaluates arguments left to right, so the first string read becomes the key and
            // the second its value; a repeated key keeps only the last value.
            pval.put(input.getString(), input.getString());
        }
        len = input.getLong();
        if (len < 0) {
            throw new IOException("Invalid file count: " + len);
        }

        List<NdmpdFileInfo> files = new ArrayList<NdmpdFileInfo>();
        for (int i = 0; i < len; i++) {
            NdmpdFileInfo info = new NdmpdFileInfo();
            info.originalFilename = input.getString();
            info.destinationPath = input.getString();
            info.otherFilename = info.newFilename = null;
            info.newFilename = input.getString();
            info.otherFilename = input.getString();
            // Node and fhInfo each arrive as two longs that NdmpCons.toLong joins into one value.
            info.node = NdmpCons.toLong(input.getLong(), input.getLong());
            info.fhInfo = NdmpCons.toLong(input.getLong(), input.getLong());
            files.add(info);
        }
        fileInfo = files.toArray(new NdmpdFileInfo[files.size()]);
        butype = input.getString();

    }

    /**
     * Any Exception or LinkageError from loading or starting the dumplet is kept in throwable for
     * writeLog and reported as an illegal-arguments error instead of being thrown.
     */
    protected void execute() throws IOException {
        InputStream dataInputStream = null;
        errcode = NdmpCons.NDMP_NO_ERR;

        // If the data side is not connected, dataConnectionType keeps its earlier value and only
        // the illegal-state code is sent.
        if (ndmpdData.getState() != NdmpCons.NDMP_DATA_STATE_CONNECTED) {
            errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
        }
        else {
            this.dataConnectionType = ndmpdData.getDataConnectionType();
        }

        if (errcode == NdmpCons.NDMP_NO_ERR) {
            try {
                ndmpdData.loadDumplet(butype);
                switch (this.dataConnectionType) {
                    case NdmpCons.NDMP_ADDR_TCP:
                        dataInputStream = ndmpdData.getDataInputStream();
                        break;

                    default:
                        // For any non-TCP connection the mover supplies the stream, but it is used
                        // only when the mover is in write mode; otherwise the null stream gives a
                        // device-not-open error.
                        dataInputStream = ndmpdMover.getMoveletInputStream();

                        if (ndmpdMover.getMode() != NdmpCons.NDMP_MOVER_MODE_WRITE) {
                            dataInputStream = null;
                        }

                        break;
                }

                if (dataInputStream != null) {
                    ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_ACTIVE);
                    if (ndmpdData.getDataConnectionType() == NdmpCons.NDMP_ADDR_LOCAL) {
                        ndmpdMover.setState(NdmpdMover.STATE_ACTIVE);
                    }
                    ndmpdData.setOperation(NdmpCons.NDMP_DATA_OP_RESTORE);
                    ndmpdData.startRecoverDumplet(pval, dataInputStream, fileInfo);
                    errcode = NdmpCons.NDMP_NO_ERR;
                }
                else {
                    errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
                }
            }
            catch (Exception ex) {
                throwable = ex;
                errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
            }
            catch (LinkageError ex) {
                throwable = ex;
                errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
            }
        }

        // Holding the output lock keeps this reply's header and error code in one record, not
        // mixed with other writers that lock the same stream.
        synchronized (output) {
            output.markStartRec();
            writeHeader();
            output.putLong(errcode);
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug dbg) {
        dbg.println(30, "Data connection type: " + dataConnectionType);
        if (dataConnectionType == NdmpCons.NDMP_ADDR_TCP) {
            dbg.println(30, "TCP Addr: " + ndmpdData.getTcpIpAddr());
            dbg.println(30, "TCP Port: " + ndmpdData.getTcpPort());
        }
        dbg.println(30, "Number of environment variables: " + envVarCount);

        dbg.println(30, "Restore type: " + butype);

        dbg.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);

        if (throwable != null) {
            dbg.println(50, throwable, "Exception: ");
        }
    }

    protected NdmpdMessageDataStartRecoverV3Reply(int messageID, NdmpdData ndmpdData_, NdmpdMover ndmpdMover_,
            NdmpdInput input_, NdmpdOutput output_) {
        super(messageID);
        method = NdmpCons.NDMP_DATA_START_RECOVER;
        name = "NDMP_DATA_START_RECOVER_V3";
        ndmpdData = ndmpdData_;
        ndmpdMover = ndmpdMover_;
        input = input_;
        output = output_;
    }
}
