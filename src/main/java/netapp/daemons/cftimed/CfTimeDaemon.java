/*
 * Adds cluster-partner handling to the base time daemon. Targets are built as CfTimeDaemonTarget,
 * which resolves the "cluster" keyword to the partner address. Replies from that target are
 * accepted without the base trust check. On a node that is not the cluster master, each next
 * timeout is pushed later by scheduleSlopMsec_. main runs the shared startup under lock with this
 * class's factory.
 */
package netapp.daemons.cftimed;

import netapp.daemons.sntp.SntpMessage;
import netapp.daemons.sntp.SntpXport;
import netapp.daemons.sntp.SntpXportException;
import netapp.daemons.timed.TimeDaemon;
import netapp.daemons.timed.TimeDaemonOption;
import netapp.daemons.timed.TimeDaemonTarget;
import netapp.util.ONTAP;

public class CfTimeDaemon extends TimeDaemon
{
	public static final String PARTNER_IP_ADDRESS = "127.0.0.2";
	public static final String CLUSTER_KEYWORD = "cluster";

	/**
	 * A reply from the cluster partner is accepted as is; any other target goes through the base
	 * class check.
	 */
	protected boolean timeTrusted(SntpMessage msg) {
		if (activeTarget_.addr().equals(CLUSTER_KEYWORD)) {
			return true;
		} else {
			return super.timeTrusted(msg);
		}
	}

	public static void main(String[] args)
	{
			synchronized (lock) {
				TimeDaemon.main_(args, new CfTimeDaemonFactory());
			}
	}

	public TimeDaemonTarget optionToTarget(SntpXport xport, String name, int port, TimeDaemonOption[] options) throws SntpXportException {
		return new CfTimeDaemonTarget(xport, name, port, options);
	}

	/**
	 * Example: with a base timeout of 1000 ms on a non-master node, the result is 1000 +
	 * scheduleSlopMsec_.
	 */
	protected long getNextTimeout() {
		long res  = super.getNextTimeout();
		if (!ONTAP.isCfMaster()) {
			res += scheduleSlopMsec_;
		}

		return res;
	}

	public String myName() {
		return "CfTimeDaemon";
	}

}
