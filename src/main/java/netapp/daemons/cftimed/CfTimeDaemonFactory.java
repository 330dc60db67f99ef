/*
 * A time daemon factory whose newDaemon returns a new CfTimeDaemon on each call.
 */
package netapp.daemons.cftimed;

import netapp.daemons.timed.TimeDaemon;
import netapp.daemons.timed.TimeDaemonFactory;

public class CfTimeDaemonFactory extends TimeDaemonFactory
{
	public TimeDaemon newDaemon() {
		return new CfTimeDaemon();
	}
}
