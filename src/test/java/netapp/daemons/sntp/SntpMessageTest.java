/*
 * Checks SntpDate's conversions between Java milliseconds and 64-bit NTP timestamps, which hold
 * seconds in the high word and a binary fraction in the low word. It also checks the 48-byte wire
 * format of JavaSntpEncoder, the 4-byte seconds-only format of JavaRfc868Encoder, and the skew and
 * displacement that SntpClientInfo derives for SntpClient.adjTime.
 */
package netapp.daemons.sntp;

import static org.junit.Assert.*;

import org.junit.Test;

public class SntpMessageTest {

  @Test
  public void ntpTimestampsConvertBothWays() {
    // Millisecond 0 becomes EPOCH_OFFSET seconds with a zero fraction.
    assertEquals( SntpDate.EPOCH_OFFSET << 32, SntpDate.convertToNtpTime( 0L ));
    // 2026-12-12T13:00:00.500Z: half a second is 0x80000000
    long ms = 1797080400500L;
    long ntp = SntpDate.convertToNtpTime( ms );
    assertEquals( ( ms / 1000 + SntpDate.EPOCH_OFFSET ), ntp >>> 32 );
    assertEquals( 0x80000000L, ntp & 0xffffffffL );
    // Every millisecond of one second must survive the round trip, so the fraction conversion may
    // not drop a millisecond; one millisecond is about 4294967 fraction units.
    for ( long m = ms; m < ms + 1000; m++ ) {
      assertEquals( m, SntpDate.convertToDate( SntpDate.convertToNtpTime( m )));
    }
    // An NTP value of 0 converts to 0 ms instead of to the epoch offset subtracted.
    assertEquals( 0L, SntpDate.convertToDate( 0L ));
  }

  @Test
  public void sntpMessageRoundTripsThroughTheWireFormat() throws Exception {
    SntpMessage m = new SntpMessage( (byte) 3, (byte) 4, (byte) 4, (byte) 15,
      (byte) 6, (byte) -20, 0x00010002, 0x00030004, 0x7f7f0001,
      0x1111111122222222L, 0x8333333344444444L, 0xe5555555f6666666L,
      0xe5555555f7777777L, 0, null );
    JavaSntpEncoder enc = new JavaSntpEncoder();
    byte[] b = enc.encode( null, m );
    assertEquals( 48, b.length );
    assertEquals( (byte) 0xe4, b[ 0 ] );      // LI 3, VN 4, mode 4
    // Byte 3 is the precision, -20, which is 0xec in two's complement.
    assertEquals( (byte) 0xec, b[ 3 ] );
    // Offset 24 starts the originate timestamp in the 48-byte layout; here it comes from the
    // second 64-bit argument.
    assertEquals( (byte) 0x83, b[ 24 ] );
    byte[] buf = new byte[ 1024 ];            // as the transport hands it over
    System.arraycopy( b, 0, buf, 0, b.length );
    // decode gets the 1024-byte buffer and must use only its first 48 bytes.
    SntpMessage d = enc.decode( null, buf );
    assertEquals( 3, d.leapIndicator );
    assertEquals( 4, d.version );
    assertEquals( 4, d.mode );
    assertEquals( 15, d.stratum );
    assertEquals( -20, d.precision );
    assertEquals( 0x7f7f0001, d.referenceIdentifier );
    assertEquals( m.originateTimestamp, d.originateTimestamp );
    assertEquals( m.transmitTimestamp, d.transmitTimestamp );
    try {
      // 47 bytes is one short of a full packet, so decode must throw.
      enc.decode( null, new byte[ 47 ] );
      fail( "short packet decoded" );
    } catch ( SntpEncoderException e ) {
    }
  }

  @Test
  public void rfc868RequestIsEmptyAndReplyIsSeconds() throws Exception {
    JavaRfc868Encoder enc = new JavaRfc868Encoder();
    // A request has no payload in this protocol, so it encodes to zero bytes.
    assertEquals( 0, enc.encode( null, new SntpMessage() ).length );
    SntpMessage reply = new SntpMessage();
    reply.mode = 4;
    reply.transmitTimestamp = 0xeb0a1b2cffffffffL;
    // Only the high 32 bits, the whole seconds, go on the wire, so the 0xffffffff fraction is
    // dropped.
    byte[] b = enc.encode( null, reply );
    assertEquals( 4, b.length );
    assertEquals( (byte) 0xeb, b[ 0 ] );
    SntpMessage d = enc.decode( null, b );       // not the server port: a reply
    assertEquals( 4, d.mode );
    // The decoded seconds come back in the high word of the transmit timestamp.
    assertEquals( 0xeb0a1b2cL, d.transmitTimestamp >>> 32 );
  }

  @Test
  public void skewIsLocalMinusServerOverTheRoundTrip() {
    long sent = 1797080400000L;
    SntpMessage m = new SntpMessage();
    // the server is 2 s behind; 100 ms each way
    m.receiveTimestamp = SntpDate.convertToNtpTime( sent + 100 - 2000 );
    m.transmitTimestamp = SntpDate.convertToNtpTime( sent + 110 - 2000 );
    SntpClientInfo ci = new SntpClientInfo( m, sent, sent + 210 );
    assertEquals( 2000, ci.skew );
    assertEquals( 210, ci.displacement );
    // a clock stepped back while waiting shows as a negative displacement
    assertTrue( new SntpClientInfo( m, sent, sent - 5000 ).displacement < 0 );
    // within the minimum skew nothing is adjusted (and no log is asked for)
    SntpClientInfo[] small = { null, new SntpClientInfo( m, sent - 2000, sent - 1790 ) };
    // These times are 2000 ms earlier than the server's, so the computed skew is (100 - 100) / 2 =
    // 0 ms. That is below the minimum, so adjTime returns false.
    assertFalse( SntpClient.adjTime( small, "t", null, -1, 1500, System.out, false, false, 0 ));
  }
}
