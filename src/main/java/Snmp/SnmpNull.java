/*
 * Represents the SNMP NULL type, which has no content: encoding emits only a header, and decoding
 * reads nothing. toTagString labels it according to its current Type field.
 */
package Snmp;

import java.io.ByteArrayInputStream;

/**
 * This class represents an SNMP Null type.
 */
public class SnmpNull extends SnmpVar {

    protected int value = 0;

    public Object toValue() {
        return(null);
    }

    public String toString() {
        return(new String("NULL"));
    }

    public String toTagString() {
        String tag = null;

        // Each matching Type selects a label. If none matches, tag stays null and concatenates as
        // "null".
        if( Type == SnmpAPI.INTEGER )
            tag = new String("INTEGER: ");
        if( Type == SnmpAPI.STRING )
            tag = new String("STRING: ");
        if( Type == SnmpAPI.OBJID )
            tag = new String("OBJID: ");
        if( Type == SnmpAPI.NULLOBJ )
            tag = new String("NULLOBJ: ");
        if( Type == SnmpAPI.IPADDRESS )
            tag = new String("IPADDRESS: ");
        if( Type == SnmpAPI.COUNTER )
            tag = new String("COUNTER: ");
        if( Type == SnmpAPI.GAUGE )
            tag = new String("GAUGE: ");
        if( Type == SnmpAPI.TIMETICKS)
            tag = new String("TIMETICKS: ");
        if( Type == SnmpAPI.OPAQUE )
            tag = new String("OPAQUE: ");

        return(new String(tag+"NULL"));
    }

    byte[] encode() {
        // A zero length builds the two bytes 0x05 0x00.
        return(ASNTypes.build_header(SnmpAPI.NULLOBJ, 0));
    }

    boolean decode(ByteArrayInputStream src, int length) throws SnmpException {
        // Consumes no bytes from the stream.
        return true;
    }

    public SnmpNull() {
        super();
        Type = SnmpAPI.NULLOBJ;
    }
}
