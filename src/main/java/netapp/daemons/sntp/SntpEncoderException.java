package netapp.daemons.sntp;

/**
 * A message cannot be turned into bytes, or bytes into a message.
 */

public class SntpEncoderException extends Exception {

  /**
   * s becomes the exception's message.
   */
  public SntpEncoderException( String s ) {
    super( s );
  }
}
