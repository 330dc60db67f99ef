package netapp.daemons.sntp;

/**
 * The RFC 868 time protocol over UDP: a request is an empty datagram,
 * the reply is 4 bytes, the seconds since 1900 (the high half of an
 * NTP timestamp).  Bytes arriving on the RFC 868 server port are
 * requests; any others are replies.
 */

public class JavaRfc868Encoder extends SntpEncoder {

  public byte[] encode( SntpXport xport, SntpMessage msg )
       throws SntpEncoderException {
    // Mode 3 is a client request, which RFC 868 sends as an empty datagram.
    if ( msg.mode == 3 ) {
      return( new byte[ 0 ] );
    }
    byte[] b = new byte[ 4 ];
    // The top 32 bits of the NTP timestamp are the whole seconds.
    JavaSntpEncoder.put( b, 0, msg.transmitTimestamp >>> 32, 4 );
    return( b );
  }

  public SntpMessage decode( SntpXport xport, byte[] b )
       throws SntpEncoderException {
    SntpMessage msg = new SntpMessage();
    // On the server port the payload is a request; its content is ignored and a default message is
    // returned.
    if ( xport != null && xport.getLocalPort() == InetSntpXport.RFC868_PORT ) {
      return( msg );
    }
    if ( b == null || b.length < 4 ) {
      throw new SntpEncoderException( "Short RFC 868 reply" );
    }
    msg.mode = 4;
    // The reply is truncated to the second: take the middle of it.
    msg.transmitTimestamp = ( JavaSntpEncoder.get( b, 0, 4 ) << 32 ) | 0x80000000L;
    // Setting receive equal to transmit makes the server appear to answer with no delay.
    msg.receiveTimestamp = msg.transmitTimestamp;
    return( msg );
  }
}
