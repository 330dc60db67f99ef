package netapp.daemons.sntp;

/**
 * Turns SntpMessages into the bytes of a datagram and back.
 */

public abstract class SntpEncoder {

  /**
   * Set by setDebugLevel; subclasses read it to decide how much to log.
   */
  protected int debugLevel_;

  public void setDebugLevel( int level ) {
    debugLevel_ = level;
  }

  /**
   * Throws SntpEncoderException when msg cannot be turned into bytes.
   */
  public abstract byte[] encode( SntpXport xport, SntpMessage msg )
       throws SntpEncoderException;

  /**
   * @param xport the transport the bytes arrived on
   * @param data the datagram's buffer
   */

  public abstract SntpMessage decode( SntpXport xport, byte[] data )
       throws SntpEncoderException;
}
