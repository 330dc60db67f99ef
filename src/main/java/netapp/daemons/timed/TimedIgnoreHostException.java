package netapp.daemons.timed;

/**
 * A target that is not to be polled now; the daemon skips it quietly.
 */
public class TimedIgnoreHostException extends Exception {
	/**
	 * Declared by TimeDaemonTarget.send and getByName; s becomes the message.
	 */
	public TimedIgnoreHostException(String s) {
		super(s);
	}
}
