/*
 * Represents an SNMP Gauge: an unsigned value whose encoding and tag string both use the GAUGE
 * application type.
 */
package Snmp;

/**
 * This class represents an SNMP Gauge type.
 */
public class SnmpGauge extends SnmpUnsignedInt {

    public String toTagString() {
        return (new String("Gauge: "+Long.toString(value)));
    }

    byte[] encode() {
        return(super.encodeType(SnmpAPI.GAUGE));
    }

    public SnmpGauge(long value) {
        super(value);
        Type = SnmpAPI.GAUGE;
    }
}
