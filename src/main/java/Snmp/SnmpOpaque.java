package Snmp;

/**
 * This class represents an SNMP Opaque type: octets that wrap
 * an ASN value of their own, shown in hex.
 */
public class SnmpOpaque extends SnmpString {

    public String toTagString() {
        StringBuffer sb = new StringBuffer("OPAQUE:");
        for (int i = 0; i < value.length(); i++) {
            // Only the low byte of each char counts, always as two hex digits, e.g. char 10 prints
            // as " 0a".
            int c = value.charAt(i) & 0xFF;
            sb.append(c < 16 ? " 0" : " ").append(Integer.toHexString(c));
        }
        return(sb.toString());
    }

    public SnmpOpaque(String value) {
        super(value);
        Type = SnmpAPI.OPAQUE;
    }
}
