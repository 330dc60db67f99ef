package Snmp;

/**
 * This class represents an SNMP Counter type.
 */
public class SnmpCounter extends SnmpUnsignedInt {
    public String toTagString() {
        return (new String("Counter: "+Long.toString(value)));
    }

    /**
     * 65 equals ASN_APPLICATION | 1, the COUNTER tag.
     */
    byte[] encode() {
        return(super.encodeType((byte)65));
    }

    public SnmpCounter(long value) {
        super(value);
        Type = (byte)65;
    }
}
