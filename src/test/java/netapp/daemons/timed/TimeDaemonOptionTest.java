/*
 * Checks how TimeDaemon parses a comma-separated target string into name and name=value options
 * and maps those options to a transport and a port. It also checks how TimeDaemonTarget reads skew
 * limits from its own options, or for minimumSkew from the daemon in TimeDaemon.daemon_.
 * customSchedule turns an interval in minutes into hour and minute lists plus a slop time.
 */
package netapp.daemons.timed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimeDaemonOptionTest {

	@Test
	public void targetStringsSplitIntoOptions() {
		TimeDaemon d = new TimeDaemon();
		// Each comma item becomes one option; "allowableSkew=30000" splits at '=' into a name and
		// a value.
		TimeDaemonOption[] o = d.stringToOption("ntp1,rfc868,allowableSkew=30000");
		assertEquals(3, o.length);
		assertEquals("ntp1", o[0].name);
		assertEquals("30000", TimeDaemon.lookupOption(o, "allowableSkew").value);
		// The rfc868 option selects the RFC868 transport on port 37; "ntp1" alone maps to port
		// 123.
		assertEquals(TimeDaemon.RFC868_CLIENT_XPORT, d.optionToXportIndex(o));
		assertEquals(37, d.xportIndexToPort(d.optionToXportIndex(o)));
		assertEquals(123, d.xportIndexToPort(d.optionToXportIndex(d.stringToOption("ntp1"))));
		TimeDaemonTarget t = new TimeDaemonTarget(null, "ntp1", 37, o);
		assertEquals(30000, t.getAllowableSkew());
		assertEquals(TimeDaemon.DEFAULT_MINIMUM_SKEW, t.getMinimumSkew());
		// An empty item, a second '=' or an empty value makes the whole string invalid, and the
		// result is null.
		assertNull(d.stringToOption("a,,b"));
		assertNull(d.stringToOption("a,b=c=d"));
		assertNull(d.stringToOption("a,b="));
	}

	@Test
	public void customSchedulesSpreadEvenly() {
		TimeDaemon d = new TimeDaemon();
		assertTrue(d.customSchedule("7"));
		assertArrayEquals(new int[] { -1 }, d.schedule_[TimeDaemon.HOUR_SCHED]);
		// The minutes are the multiples of 7 below 60: 0 through 56, nine entries.
		assertArrayEquals(new int[] { 0, 7, 14, 21, 28, 35, 42, 49, 56 }, d.schedule_[TimeDaemon.MIN_SCHED]);
		assertEquals(120000, d.scheduleSlopMsec_);
		// 360 minutes is 6 hours: hours 0, 6, 12 and 18, each at minute 0.
		assertTrue(d.customSchedule("360"));
		assertArrayEquals(new int[] { 0, 6, 12, 18 }, d.schedule_[TimeDaemon.HOUR_SCHED]);
		assertArrayEquals(new int[] { 0 }, d.schedule_[TimeDaemon.MIN_SCHED]);
		// 1 and 1441 lie outside the range accepted here, and text that is not a number is
		// refused.
		assertFalse(d.customSchedule("1"));
		assertFalse(d.customSchedule("1441"));
		assertFalse(d.customSchedule("often"));
	}

	@Test
	public void hourAndDayIntervalsPollOncePerHourAndDay() {
		TimeDaemon d = new TimeDaemon();
		assertTrue(d.customSchedule("60"));
		assertArrayEquals(new int[] { -1 }, d.schedule_[TimeDaemon.HOUR_SCHED]);
		assertArrayEquals(new int[] { 0 }, d.schedule_[TimeDaemon.MIN_SCHED]);
		// 1440 minutes, one day, polls only at hour 0, minute 0.
		assertTrue(d.customSchedule("1440"));
		assertArrayEquals(new int[] { 0 }, d.schedule_[TimeDaemon.HOUR_SCHED]);
		assertArrayEquals(new int[] { 0 }, d.schedule_[TimeDaemon.MIN_SCHED]);
	}

	@Test
	public void globalMinimumSkewIsTheTargetsDefault() {
		TimeDaemon d = new TimeDaemon();
		// Sets the daemon-wide minimum skew; the daemon becomes visible to targets only once it is
		// stored in daemon_.
		d.processOption(d.stringToOption("minimumSkew=5")[0]);
		TimeDaemon.daemon_ = d;
		try {
			assertEquals(5, new TimeDaemonTarget(null, "ntp1", 123, d.stringToOption("ntp1")).getMinimumSkew());
			// A target's own minimumSkew option overrides the daemon-wide value.
			assertEquals(7, new TimeDaemonTarget(null, "ntp1", 123, d.stringToOption("ntp1,minimumSkew=7")).getMinimumSkew());
		} finally {
			// Clears the static so later tests don't inherit this daemon.
			TimeDaemon.daemon_ = null;
		}
	}
}
