/*
 * Holds a signed 32-bit SNMP INTEGER and converts it to and from its ASN.1 form. encode writes a
 * type-length header from ASNTypes.build_header followed by the fewest two's-complement bytes.
 * decode reads the content bytes after ASNTypes has already consumed the header.
 */
package Snmp;

import java.io.ByteArrayInputStream;

/**
 * This class represents an SNMP Integer type.
 */
public class SnmpInt extends SnmpVar {

    protected int value = 0;

    public Object toValue() {
        return(new Integer(value));
    }

    public String toString() {
        return(Integer.toString(value));
    }

    public String toTagString() {
        return(new String("INTEGER: "+ Integer.toString(value)));
    }

    byte[] encode() {
        byte[] hdr = null, buf = null;
        int len = 4, current;
        int byte_ptr;
        int numbytes = 4;
        int mask;
        current = value;

        /*
         * ASN Ints are sent in the smallest possible number of octets.
         */
        mask = 0x01FF << (8 * (numbytes - 1) - 1);

        /* mask is 0xFF800000 */
        while (((current & mask) == 0) || ((current & mask) == mask)) {
            if(len<=1)
                break;
            len--;
            current <<= 8;
        }

        hdr = ASNTypes.build_header(SnmpAPI.INTEGER, len);
        if (hdr == null)
            return(null);

        buf = new byte[hdr.length+len];
        System.arraycopy(hdr, 0, buf, 0, hdr.length);
        byte_ptr = hdr.length;
        mask = 0xFF << (8 * (numbytes - 1));

        /* mask is 0xFF000000 */
        while (len-- > 0) {
            buf[byte_ptr++] = (byte)((current & mask) >> (8 * (numbytes - 1)));
            current <<= 8;
        }
        return(buf);
    }

    boolean decode(ByteArrayInputStream p_byte_stream,
                   int p_length) throws SnmpException
    {
        long result = 0;
        int ix_incoming_bytes = 4;
        //
        // Handle the length of the string and it's negative form
        //
        ASNTypes.checkStream( p_byte_stream,  p_length );
        // Content longer than four bytes cannot fit an int, so it is reported and rejected;
        // checkStream above has already thrown if fewer than p_length bytes remain.
        if(p_length > ix_incoming_bytes)
        {
            System.err.println("Parse error: integer too large");
            return false;
        }
	    // The first byte is sign-extended and later bytes are added unsigned. Example: FF 7F gives
	    // -1, then (-1 << 8) | 0x7F = -129. Zero-length content leaves the value at 0.
	    if(p_length-- > 0)
        {
            byte b = (byte)p_byte_stream.read();
            if ((b & 0x80) > 0)
                result = 0xFFFFFFFF;
            result = (result << 8) | b;
        }
        //
        // Calc result as an unsigned value
        //
        while(p_length-- > 0)
        {
            result = ( result << 8 ) |
                    ASNTypes.byteToInt( (byte)p_byte_stream.read() );
        }
        value = (int)result;
        return true;
    }

    public SnmpInt(int value) {
        super();
        this.value = value;
        Type = SnmpAPI.INTEGER;
    }
}
