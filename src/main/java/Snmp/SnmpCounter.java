/*
 * Represents an SNMP Counter: an unsigned value whose encoding and tag string both use the COUNTER
 * application type.
 */
package Snmp;

/**
 * This class represents an SNMP Counter type.
 */
public class SnmpCounter extends SnmpUnsignedInt {
    public String toTagString() {
        return (new String("Counter: "+Long.toString(value)));
    }

    byte[] encode() {
        return(super.encodeType(SnmpAPI.COUNTER));
    }

    public SnmpCounter(long value) {
        super(value);
        Type = SnmpAPI.COUNTER;
    }
}
