package netapp.daemons.sntp;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A simple class to generate a reply upon receipt of a query
 *
 * Any received packet is upcalled to this class. The packet is examined
 * to determine if it is a client request arriving on the NTP or RFC868 port.
 * If so, a server reply is built with the originate timestamp taken from the
 * request and the receive and transmit timestamps set to the current time.
 */

public class ServerXportClient implements SntpXportClient {

  protected boolean verbose_;

  /**
   * An upcall containing an SntpMessage <p>
   *
   * @param xport the originating transport instance
   * @param inetAddr the source address <p>
   * @param port the source port <p>
   * @param msg the SntpMessage <p>
   */

  public void upcall( SntpXport xport, InetAddress inetAddr, int port,
                      SntpMessage msg ) {

    // If not a client request - return.

    if ( msg.mode != 3 ) {
      return;
    }

    // Only answer on the server ports.

    int localPort;
    localPort = xport.getLocalPort();
    // A transport on a system-chosen port, as clients use, never answers here, so only listeners
    // on 123 or 37 reply.
    if (( localPort != InetSntpXport.RFC868_PORT )  &&
       ( localPort != InetSntpXport.NTP_PORT  )) {
      return;
    }

    // Headers
    int stratum = 15;
    int poll = 0;
    // Precision is a signed power of two in seconds: -10 means 2^-10 s, about 0.98 ms.
    int prec = -10;

    // The request's transmit time becomes the reply's originate time.

    long origTimestamp = msg.transmitTimestamp;

    // message and timestamps.

    msg = new SntpMessage( (byte) 3, /* Leap   */
                           msg.version, /* SNTP */
                           (byte) 4, /* Mode: server */
                           (byte) stratum,
                           (byte) poll,
                           (byte) prec,
                           0 ,
                           0 ,
                           0 ,
                           0L , // referenceTimestamp
                           origTimestamp,
                           0L , // rcvTimestamp
                           0L , // xmtTimestamp
                           0 ,
                           null // extData
                          );

    // Now transmit the time.

    long currentTime = System.currentTimeMillis();
    // Receive and transmit carry the same instant, so the reply reports no processing time at the
    // server.
    long time = SntpDate.convertToNtpTime( currentTime );
    msg.receiveTimestamp = time;
    msg.transmitTimestamp  = time;
    // Send failures are dropped; the requester simply gets no reply.
    try {
      xport.send( msg, inetAddr, port );
    } catch ( SntpXportException sxe ) {
    } catch ( SntpEncoderException see ) {
    } catch ( IOException ioe ) {
    }
  }
};
