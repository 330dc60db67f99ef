package netapp.daemons.cftimed;

import java.net.InetAddress;
import java.net.UnknownHostException;

import netapp.daemons.sntp.SntpXport;
import netapp.daemons.timed.TimeDaemonOption;
import netapp.daemons.timed.TimeDaemonTarget;
import netapp.daemons.timed.TimedIgnoreHostException;
import netapp.util.ONTAP;

public class CfTimeDaemonTarget extends TimeDaemonTarget
{
	/**
	 * Only an exact, case-sensitive match on "cluster" gets this special handling.
	 */
	public InetAddress getByName(String s) throws UnknownHostException, TimedIgnoreHostException {
		if (s.equals(CfTimeDaemon.CLUSTER_KEYWORD)) {
			if (!ONTAP.isCf()) {
				throw new TimedIgnoreHostException("Not licensed");

			} else if (ONTAP.isCfMaster()) {
				throw new TimedIgnoreHostException("I am master");

			} else {
				InetAddress ia = InetAddress.getByName(CfTimeDaemon.PARTNER_IP_ADDRESS);
				return ia;
			}
		}else {
			return super.getByName(s);
		}
	}

	public CfTimeDaemonTarget(SntpXport xport, String name, int port, TimeDaemonOption[] options) {
		super(xport, name, port, options);
	}
}
