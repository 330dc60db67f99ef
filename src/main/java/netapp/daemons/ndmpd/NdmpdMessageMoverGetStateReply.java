/*
 * Builds the mover state reply. After the header come an error code, the mover's state, pause and
 * halt reasons, record size and number, then five 64-bit counters. For protocol versions above 2,
 * the connection type and its type-specific address follow. Nothing is read from the request, and
 * the whole record is written under the output lock.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageMoverGetStateReply extends NdmpdMessage {

  private NdmpdMover ndmpdMover;
  private NdmpdData  ndmpdData;
  private int        errcode;

  protected void readBody() throws IOException {
  }

  protected void execute() throws IOException {

    // This reply never reports an error; every request is answered with the current values.
    errcode = NdmpCons.NDMP_NO_ERR;

    // called for its side effect; the result is not used
    ndmpdData.getBytesProcessed();

    synchronized (output) {
      output.markStartRec();
      writeHeader();
      output.putLong(errcode);
      output.putLong(ndmpdMover.getState());
      output.putLong(ndmpdMover.getPauseReason());
      output.putLong(ndmpdMover.getHaltReason());
      output.putLong(ndmpdMover.getRecordSize());
      output.putLong(ndmpdMover.getRecordNum());

      // Each 64-bit value goes out as two 32-bit words, high first; for example 0x100000005 is
      // sent as 1 then 5.
      long rval = ndmpdMover.getDataWritten();
      output.putLong(NdmpCons.getHighWord(rval));
      output.putLong(NdmpCons.getLowWord(rval));

      rval = ndmpdMover.getSeekPosition();
      output.putLong(NdmpCons.getHighWord(rval));
      output.putLong(NdmpCons.getLowWord(rval));

      rval = ndmpdMover.getBytesLeftToRead();
      output.putLong(NdmpCons.getHighWord(rval));
      output.putLong(NdmpCons.getLowWord(rval));

      rval = ndmpdMover.getWindowOffset();
      output.putLong(NdmpCons.getHighWord(rval));
      output.putLong(NdmpCons.getLowWord(rval));

      rval = ndmpdMover.getWindowLen();
      output.putLong(NdmpCons.getHighWord(rval));
      output.putLong(NdmpCons.getLowWord(rval));

      // the address part is only sent for protocol versions above 2
      if (version > 2) {
        // The address fields must follow the type just written, since a receiver uses the type to
        // know which fields come next.
        output.putLong(ndmpdMover.getDataConnectionType());

        // A type matching no case writes no address at all.
        switch (ndmpdMover.getDataConnectionType()) {
          case NdmpCons.NDMP_ADDR_LOCAL:
            // No data
            break;
          case NdmpCons.NDMP_ADDR_TCP:
            output.putLong(ndmpdMover. getTcpIpAddr());
            output.putShort(ndmpdMover. getTcpPort());
            break;
          case NdmpCons.NDMP_ADDR_FC:
            output.putLong(ndmpdMover.getFcLoopId());
            break;
          case NdmpCons.NDMP_ADDR_IPC:
            output.putBytes(ndmpdMover.getIpcCommData());
            break;
        }
      }
      output.markEndRec();
    }
  }

  protected void writeLog(NdmpDebug debug) {
    debug.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
  }


  protected NdmpdMessageMoverGetStateReply(int replysequence, NdmpdData data,
    NdmpdMover mover, NdmpdInput input, NdmpdOutput output) {
    super(replysequence);

    method    = NdmpCons.NDMP_MOVER_GET_STATE;
    name      = "NDMP_MOVER_GET_STATE";

    ndmpdData  = data;
    ndmpdMover = mover;

    this.input  = input;
    this.output = output;
  }

}
