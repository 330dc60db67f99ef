package netapp.daemons.timed;

/**
 * Makes the daemon that TimeDaemon.main_ starts.
 */
public class TimeDaemonFactory {
	/**
	 * Returns a new TimeDaemon on each call.
	 */
	public TimeDaemon newDaemon() {
		return new TimeDaemon();
	}
}
