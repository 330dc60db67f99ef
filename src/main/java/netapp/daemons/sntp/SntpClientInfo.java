package netapp.daemons.sntp;

/**
 * What one reply says about the local clock.
 */

public class SntpClientInfo {

  /** Local time minus server time, in milliseconds. */
  public long skew;

  /** Local milliseconds from sending the request to getting the reply. */
  public long displacement;

  /**
   * @param msg the reply
   * @param originate local time the request was sent (millis)
   * @param now local time the reply arrived (millis)
   */

  public SntpClientInfo( SntpMessage msg, long originate, long now ) {
    long transmit = SntpDate.convertToDate( msg.transmitTimestamp );
    // A zero receive timestamp is treated as equal to transmit.
    long receive = ( msg.receiveTimestamp != 0 ) ?
      SntpDate.convertToDate( msg.receiveTimestamp ) : transmit;
    // This span also includes the server's own handling time.
    displacement = now - originate;
    // For example, originate 1000, receive 1500, transmit 1510 and now 1030 give (-500 + -480) / 2
    // = -490, so the local clock is 490 ms behind.
    skew = (( originate - receive ) + ( now - transmit )) / 2;
  }
}
