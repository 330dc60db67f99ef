package netapp.daemons.sntp;

import java.net.InetAddress;

/**
 * An object that wants the messages a transport receives.
 */

public interface SntpXportClient {

  /**
   * Called with each message received on the transport.
   *
   * @param xport the originating transport instance
   * @param addr the source address
   * @param port the source port
   * @param msg the decoded message
   */

  public void upcall( SntpXport xport, InetAddress addr, int port,
                      SntpMessage msg );
}
