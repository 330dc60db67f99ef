package Snmp;

import java.io.ByteArrayInputStream;

/**
 * This class represents an unsigned 32-bit SNMP value; Counter,
 * Gauge and Timeticks differ only in their tag.
 */
public class SnmpUnsignedInt extends SnmpVar {

    protected long value = 0;

    public Object toValue() {
        return(new Long(value));
    }

    public String toString() {
        return(Long.toString(value));
    }

    public String toTagString() {
        return(new String("UnsignedInt: "+Long.toString(value)));
    }

    byte[] encode() {
        return(encodeType(Type));
    }

    /**
     * Encodes the low 32 bits in the fewest octets, with a leading
     * zero octet when the top bit would otherwise read as a sign.
     */
    byte[] encodeType(byte type) {
        // Only the low 32 bits are ever sent.
        long v = value & 0xFFFFFFFFL;
        int len = 1;
        // The length grows until the top bit of the first octet is clear, e.g. 128 gives 00 80 and
        // 0xFFFFFFFF gives 00 FF FF FF FF.
        while (len < 5 && (v >> (8 * len - 1)) != 0)
            len++;
        byte[] hdr = ASNTypes.build_header(type, len);
        byte[] buf = new byte[hdr.length+len];
        System.arraycopy(hdr, 0, buf, 0, hdr.length);
        for (int i = 0; i < len; i++)
            buf[hdr.length+i] = (byte)(v >> (8 * (len - 1 - i)));
        return(buf);
    }

    boolean decode(ByteArrayInputStream p_byte_stream,
                   int p_length) throws SnmpException
    {
        ASNTypes.checkStream(p_byte_stream, p_length);
        // Five octets are allowed for the leading zero; bits above 32 are masked off.
        if (p_length > 5)
            throw new SnmpException("Parse error: unsigned integer too large");
        long result = 0;
        while (p_length-- > 0)
            result = (result << 8) | ASNTypes.byteToInt((byte)p_byte_stream.read());
        value = result & 0xFFFFFFFFL;
        return true;
    }

    public SnmpUnsignedInt(long value) {
        super();
        this.value = value;
    }
}
