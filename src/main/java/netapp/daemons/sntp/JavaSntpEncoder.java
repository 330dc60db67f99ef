/*
 * Converts SNTP messages to and from the fixed NTP layout: one byte of packed leap, version and
 * mode bits, three single-byte fields, three 32-bit fields and four 64-bit timestamps. put and get
 * do the big-endian field work in both directions.
 */
package netapp.daemons.sntp;

/**
 * The NTP wire format: 48 bytes, big-endian, then the authenticator
 * when the message carries one.
 */

public class JavaSntpEncoder extends SntpEncoder {

  public static final int SNTP_MSG_SZ = 48;

  public byte[] encode( SntpXport xport, SntpMessage msg )
       throws SntpEncoderException {
    int len = SNTP_MSG_SZ;
    if ( msg.extData != null ) {
      // Four extra bytes for the key identifier that precedes the data.
      len += 4 + msg.extData.length;
    }
    byte[] b = new byte[ len ];
    // Leap 0, version 3 and mode 3 pack to 0x1B.
    b[ 0 ] = (byte) ((( msg.leapIndicator & 3 ) << 6 ) |
                     (( msg.version & 7 ) << 3 ) | ( msg.mode & 7 ));
    b[ 1 ] = msg.stratum;
    b[ 2 ] = msg.poll;
    b[ 3 ] = msg.precision;
    put( b, 4, msg.rootDelay, 4 );
    put( b, 8, msg.rootDispersion, 4 );
    put( b, 12, msg.referenceIdentifier, 4 );
    put( b, 16, msg.referenceTimestamp, 8 );
    put( b, 24, msg.originateTimestamp, 8 );
    put( b, 32, msg.receiveTimestamp, 8 );
    put( b, 40, msg.transmitTimestamp, 8 );
    if ( msg.extData != null ) {
      put( b, 48, msg.keyIdentifier, 4 );
      System.arraycopy( msg.extData, 0, b, 52, msg.extData.length );
    }
    return( b );
  }

  public SntpMessage decode( SntpXport xport, byte[] b )
       throws SntpEncoderException {
    if ( b == null || b.length < SNTP_MSG_SZ ) {
      throw new SntpEncoderException( "Short NTP message" );
    }
    // Bytes past the first 48 are not read.
    return( new SntpMessage( (byte) (( b[ 0 ] >> 6 ) & 3 ),
                             (byte) (( b[ 0 ] >> 3 ) & 7 ),
                             (byte) ( b[ 0 ] & 7 ),
                             b[ 1 ], b[ 2 ], b[ 3 ],
                             (int) get( b, 4, 4 ),
                             (int) get( b, 8, 4 ),
                             (int) get( b, 12, 4 ),
                             get( b, 16, 8 ), get( b, 24, 8 ),
                             get( b, 32, 8 ), get( b, 40, 8 ),
                             0, null ));
  }

  /**
   * Writes the low n bytes of v most significant first, so put(b, 0, 0x01020304, 4) gives 01 02 03
   * 04.
   */
  static void put( byte[] b, int off, long v, int n ) {
    for ( int i = n - 1; i >= 0; i-- ) {
      b[ off + i ] = (byte) v;
      v >>>= 8;
    }
  }

  static long get( byte[] b, int off, int n ) {
    long v = 0;
    // Each byte is masked so it reads as unsigned; with n of 8, a top bit of 1 gives a negative
    // long.
    for ( int i = 0; i < n; i++ ) {
      v = ( v << 8 ) | ( b[ off + i ] & 0xff );
    }
    return( v );
  }
}
