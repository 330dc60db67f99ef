/*
 * Holds an object identifier as an array of unsigned 32-bit sub-identifiers kept in ints, built
 * either from dotted text or from BER content octets. The text constructor leaves value null on
 * any malformed input. encode and decode both apply the BER rule that the first two
 * sub-identifiers travel as one number, 40*X+Y, and toString masks each int back to its unsigned
 * value.
 */
package Snmp;

import java.io.ByteArrayInputStream;
import java.util.StringTokenizer;

/**
 * This class represents an SNMP Object Identifier.  A numeric OID that
 * begins with '.' is absolute; any other is taken relative to
 * SnmpAPI.Standard_Prefix (MIB-2).
 */
public class SnmpOID extends SnmpVar {

    /** The sub-identifiers (unsigned 32-bit), or null if the OID is invalid. */
    protected int[] value;

    public Object toValue() {
        return(value);
    }

    public String toString() {
        if (value == null)
            return(null);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length; i++)
            sb.append('.').append(value[i] & 0xFFFFFFFFL);
        return(sb.toString());
    }

    public String toTagString() {
        return(new String("OBJID: "+toString()));
    }

    byte[] encode() {
        byte[] body = new byte[5 * value.length];
        int n = 0;
        // The loop starts at the second element because the first is folded into it, so .1.3.6
        // encodes as 43 then 6.
        for (int i = 1; i < value.length; i++) {
            long sub = value[i] & 0xFFFFFFFFL;
            if (i == 1)
                sub += 40L * (value[0] & 0xFFFFFFFFL);
            int k = 0;
            // k counts the extra 7-bit groups: for 200, 200>>7 is 1 and 200>>14 is 0, so k is 1
            // and the octets are 0x81 0x48.
            while (k < 4 && (sub >> (7 * (k + 1))) != 0)
                k++;
            for (; k > 0; k--)
                body[n++] = (byte)(0x80 | ((sub >> (7 * k)) & 0x7F));
            body[n++] = (byte)(sub & 0x7F);
        }
        byte[] hdr = ASNTypes.build_header(SnmpAPI.OBJID, n);
        byte[] buf = new byte[hdr.length+n];
        System.arraycopy(hdr, 0, buf, 0, hdr.length);
        System.arraycopy(body, 0, buf, hdr.length, n);
        return(buf);
    }

    boolean decode(ByteArrayInputStream p_byte_stream,
                   int p_length) throws SnmpException
    {
        ASNTypes.checkStream(p_byte_stream, p_length);
        if (p_length < 1)
            throw new SnmpException("Parse error: empty object identifier");
        // Each sub-identifier ends at an octet with its top bit clear, so there can be at most
        // p_length of them.
        long[] subs = new long[p_length + 1];
        int count = 0;
        long sub = 0;
        for (int i = 0; i < p_length; i++) {
            int b = p_byte_stream.read();
            sub = (sub << 7) | (b & 0x7F);
            if (sub > 0xFFFFFFFFL + 80)
                throw new SnmpException("Parse error: sub-identifier too large");
            if ((b & 0x80) == 0) {
                subs[count++] = sub;
                sub = 0;
            }
        }
        // count + 1 because the first packed value expands to two sub-identifiers.
        if ((count == 0) || (count + 1 > ASNTypes.MAX_OID_LEN))
            throw new SnmpException("Parse error: bad object identifier");
        // The first octet(s) pack the first two sub-identifiers as 40*X+Y.
        value = new int[count + 1];
        long first = subs[0];
        // A packed 43 gives X 1 and Y 3; from 80 upward X is 2, so 180 gives 2.100.
        value[0] = (first < 40) ? 0 : (first < 80) ? 1 : 2;
        value[1] = (int)(first - 40L * value[0]);
        for (int i = 1; i < count; i++)
            value[i + 1] = (int)subs[i];
        return true;
    }

    public SnmpOID(String oid) {
        this(oid, null);
    }

    public SnmpOID(String oid, SnmpAPI api) {
        super();
        Type = SnmpAPI.OBJID;
        if (oid == null)
            return;
        if (!oid.startsWith("."))
            oid = SnmpAPI.Standard_Prefix + oid;
        StringTokenizer st = new StringTokenizer(oid, ".", true);
        int[] subs = new int[ASNTypes.MAX_OID_LEN];
        int count = 0;
        boolean dot = false;
        try {
            while (st.hasMoreTokens()) {
                String t = st.nextToken();
                if (t.equals(".")) {
                    if (dot)
                        return;         // ".." or a trailing '.'
                    dot = true;
                    continue;
                }
                long sub = Long.parseLong(t);
                // A number is accepted only right after a dot, so the text must begin with '.';
                // each bad case returns with value left null.
                if (!dot || sub < 0 || sub > 0xFFFFFFFFL || count >= subs.length)
                    return;
                subs[count++] = (int)sub;
                dot = false;
            }
        } catch (NumberFormatException e) {
            return;
        }
        // The first two must pack into one value: X in 0..2, Y < 40 unless X is 2.
        if (dot || count < 2 || subs[0] > 2 || (subs[0] < 2 && subs[1] >= 40)
            || (subs[0] == 2 && (subs[1] & 0xFFFFFFFFL) > 0xFFFFFFFFL - 80))
            return;
        value = new int[count];
        System.arraycopy(subs, 0, value, 0, count);
    }
}
