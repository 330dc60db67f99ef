package Snmp;

/**
 * This class represents an SNMP Gauge type.
 */
public class SnmpGauge extends SnmpUnsignedInt {

    public String toTagString() {
        return (new String("Gauge: "+Long.toString(value)));
    }

    /**
     * 66 equals ASN_APPLICATION | 2, the GAUGE tag.
     */
    byte[] encode() {
        return(super.encodeType((byte)66));
    }

    public SnmpGauge(long value) {
        super(value);
        Type = (byte)66;
    }
}
