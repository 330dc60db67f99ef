/*
 * Builds the connected notification this side sends on its own, writing a reason code, a protocol
 * version and a reason text after the header.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageNotifyConnectedRequest extends NdmpdMessage {

  private int    reasoncode;
  /**
   * This field shadows the superclass version that other messages read, so here it holds the value
   * passed to the constructor.
   */
  private short  version;
  private String reasonString;

  protected void readBody() throws IOException {}

  protected void execute() throws IOException {

    synchronized (output) {
      output.markStartRec();
      writeHeader();
      output.putLong(reasoncode);
      output.putShort(version);
      output.putString(reasonString);
      output.markEndRec();
    }
  }

  protected void writeLog(NdmpDebug debug) {

    debug.println(20, "Message " + name + " sent");
    printHeader(debug);
    debug.println(30, "Reason: " + reasoncode);
    debug.println(30, "version: " + version);
    debug.println(30, "Text: " + reasonString);
  }


  protected NdmpdMessageNotifyConnectedRequest(NdmpdOutput output, int reasoncode,
    short version, String reasonString) {
    // No reply sequence is passed to the superclass, since this message starts an exchange rather
    // than answering one.
    method = NdmpCons.NDMP_NOTIFY_CONNECTED;
    name   = "NDMP_NOTIFY_CONNECTED";

    this.reasoncode   = reasoncode;
    this.version      = version;
    this.reasonString = reasonString;

    this.output = output;
  }

}
