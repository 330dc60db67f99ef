/*
 * Holds an octet string, one char per octet, and converts it to and from BER.
 */
package Snmp;

import java.io.ByteArrayInputStream;

/**
 * This class represents an SNMP OctetString type.  Each octet
 * is kept as one char with high byte 0.
 */
public class SnmpString extends SnmpVar {

    protected String value;

    public Object toValue() {
        return(value);
    }

    public String toString() {
        return(value);
    }

    public String toTagString() {
        return(new String("STRING: "+value));
    }

    byte[] encode() {
        int len = value.length();
        // Type is used rather than STRING, so a subclass such as SnmpOpaque keeps its own tag.
        byte[] hdr = ASNTypes.build_header(Type, len);
        byte[] buf = new byte[hdr.length+len];
        System.arraycopy(hdr, 0, buf, 0, hdr.length);
        // This getBytes form copies the low eight bits of each char, matching the
        // one-char-per-octet rule.
        value.getBytes(0, len, buf, hdr.length);
        return(buf);
    }

    boolean decode(ByteArrayInputStream p_byte_stream,
                   int p_length) throws SnmpException
    {
        ASNTypes.checkStream(p_byte_stream, p_length);
        byte[] b = new byte[p_length];
        p_byte_stream.read(b, 0, p_length);
        // A high byte of 0 turns each octet into a char from 0 to 255.
        value = new String(b, 0);
        return true;
    }

    public SnmpString(String value) {
        super();
        this.value = value;
        Type = SnmpAPI.STRING;
    }
}
