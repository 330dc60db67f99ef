package netapp.daemons.sntp;

/**
 * A transport is down or cannot take a message.
 */

public class SntpXportException extends Exception {

  /**
   * s becomes the exception's message.
   */
  public SntpXportException( String s ) {
    super( s );
  }
}
