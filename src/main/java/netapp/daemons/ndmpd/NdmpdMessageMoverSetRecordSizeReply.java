/*
 * Sets the mover's record size from a single 32-bit value in the request and replies with one
 * error code.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageMoverSetRecordSizeReply extends NdmpdMessage {

  private NdmpdMover ndmpdMover;
  private int        len;
  private int        errcode;

  protected void readBody() throws IOException {
    len = input.getLong();
  }

  protected void execute() throws IOException {

    // record size must be in (0, 2 MiB]
    if ((len > 0) && (len <= NdmpCons.NDMP_TAPE_RECORD_SIZE_MAX)) {

      // The argument check runs before the state check, so a size of 0 is reported as illegal
      // arguments even when the mover is busy.
      if (ndmpdMover.getState() == NdmpdMover.STATE_IDLE) {
        // The size can change only while the mover is idle.
        ndmpdMover.setRecordSize(len);
        errcode = NdmpCons.NDMP_NO_ERR;
      } else {
        errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
      }
    } else {
      // Negative values also land here, since len is a signed int.
      errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
    }

    synchronized (output) {
      output.markStartRec();
      writeHeader();
      output.putLong(errcode);
      output.markEndRec();
    }
  }

  protected void writeLog(NdmpDebug debug) {
    debug.println(30, "Record size: " + len);
    debug.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
  }


  protected NdmpdMessageMoverSetRecordSizeReply(int replysequence, NdmpdMover mover,
    NdmpdInput input, NdmpdOutput output) {
    super(replysequence);

    method    = NdmpCons.NDMP_MOVER_SET_RECORD_SIZE;
    name      = "NDMP_MOVER_SET_RECORD_SIZE";

    ndmpdMover = mover;

    this.input  = input;
    this.output = output;
  }

}
