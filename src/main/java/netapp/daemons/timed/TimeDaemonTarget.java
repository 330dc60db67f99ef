package netapp.daemons.timed;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import netapp.daemons.sntp.SntpEncoderException;
import netapp.daemons.sntp.SntpMessage;
import netapp.daemons.sntp.SntpXport;
import netapp.daemons.sntp.SntpXportException;

/**
 * A time server the daemon polls: its name, the port and transport to
 * reach it by, and its skew limits, from the options of its -target
 * argument ("allowableSkew=msec", "minimumSkew=msec"; without one, the
 * daemon's -option minimumSkew=msec).  The name is resolved each time a
 * query is sent.
 */
public class TimeDaemonTarget {
	protected SntpXport xport_;
	protected String name_;
	protected int port_;
	protected InetAddress addr_;
	protected long allowableSkew_ = TimeDaemon.DEFAULT_SKEW;
	/**
	 * -1 defers to the daemon's value each time getMinimumSkew runs, so an explicit minimumSkew=-1
	 * also defers.
	 */
	protected long minimumSkew_ = -1;	// -1: the daemon's

	public TimeDaemonTarget(SntpXport xport, String name, int port, TimeDaemonOption[] options) {
		xport_ = xport;
		name_ = name;
		port_ = port;
		allowableSkew_ = longOption(options, "allowableSkew", allowableSkew_);
		// Each keeps its field default when the option is absent, has no value or is not a number.
		minimumSkew_ = longOption(options, "minimumSkew", minimumSkew_);
	}

	private static long longOption(TimeDaemonOption[] options, String name, long dflt) {
		TimeDaemonOption option = TimeDaemon.lookupOption(options, name);
		if (option == null || option.value == null)
			return dflt;
		try {
			return Long.parseLong(option.value);
		} catch (NumberFormatException e) {
			// A bad number is reported and the default kept, so one bad option does not stop the
			// target being made.
			System.err.println("bad value for " + name + " " + option.value);
			return dflt;
		}
	}

	/**
	 * Overriding this may throw TimedIgnoreHostException to skip the target; send lets it through.
	 */
	public InetAddress getByName(String s) throws UnknownHostException, TimedIgnoreHostException {
		return InetAddress.getByName(s);
	}

	public void send(SntpMessage msg)
		throws SntpXportException, SntpEncoderException, TimedIgnoreHostException, IOException {
		try {
			// Resolving on every send follows changes of the name; addr_ keeps the last result so
			// match can check replies against it.
			addr_ = getByName(name_);
		} catch (UnknownHostException e) {
			throw new SntpXportException("Unknown host " + name_);
		}
		xport_.send(msg, addr_, port_);
	}

	// true if a reply from addr/port comes from this target
	public boolean match(InetAddress addr, int port) {
		// False until a send has resolved the name.
		return addr_ != null && addr_.equals(addr) && port == port_;
	}

	/**
	 * The name as given, not a resolved address.
	 */
	public String addr() {
		return name_;
	}

	public String name() {
		return name_ + "/" + port_;
	}

	public InetAddress getAddr() {
		return addr_;
	}

	public int getPort() {
		return port_;
	}

	public long getAllowableSkew() {
		return allowableSkew_;
	}

	public long getMinimumSkew() {
		if (minimumSkew_ != -1)
			return minimumSkew_;
		TimeDaemon daemon = TimeDaemon.daemon_;
		// With no daemon running, DEFAULT_MINIMUM_SKEW is used.
		return daemon != null ? daemon.minimumSkew_ : TimeDaemon.DEFAULT_MINIMUM_SKEW;
	}

	public void print(PrintStream printstream) {
		printstream.println(name_ + " port " + port_ + " (" + xport_.type() + ")"
			+ " allowable skew " + allowableSkew_ + " minimum skew " + getMinimumSkew());
	}
}
