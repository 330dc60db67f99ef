/*
 * Formats and encodes an unsigned TimeTicks count of hundredths of a second.
 */
package Snmp;

/**
 * This class represents an SNMP TimeTicks type (hundredths of a second).
 */
public class SnmpTimeticks extends SnmpUnsignedInt {

    public String toTagString() {
        long t = value;
        // A day is 8640000 hundredths, so 9000000 prints as 1 days, 1:00:00.00.
        long days = t / 8640000;
        t %= 8640000;
        String hms = (t / 360000) + ":" + two((t / 6000) % 60) + ":" +
                two((t / 100) % 60) + "." + two(t % 100);
        return(new String("Timeticks: (" + value + ") " + days + " days, " + hms));
    }

    private static String two(long n) {
        return (n < 10 ? "0" : "") + n;
    }

    byte[] encode() {
        return(super.encodeType(SnmpAPI.TIMETICKS));
    }

    public SnmpTimeticks(long value) {
        super(value);
        Type = SnmpAPI.TIMETICKS;
    }
}
