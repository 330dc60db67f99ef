/*
 * Holds one SNMPv1 message and converts it to and from BER bytes. encode builds the message from
 * the inside out, because every header needs the length of the body it wraps: each binding first,
 * then the binding list, the PDU fields, and finally the version and community. decode walks the
 * same layout in order, checking each expected tag and rejecting any version other than 1, and it
 * replaces the binding list with what it reads.
 */
package Snmp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Vector;

/**
 * This class holds one SNMPv1 message: the community, the PDU header
 * and the variable bindings, and turns it into BER bytes and back.
 */
public class SnmpPDU {

    SnmpAPI api;
    public byte command;
    public String community;
    public int reqid;
    public int errstat;
    public int errindex;
    public InetAddress address;
    public int port;
    /** The bindings: each entry is {SnmpOID, SnmpVar}. */
    public Vector variables = new Vector();

    public void addNull(SnmpOID oid) {
        // Each binding is a two-element array of name and value; addNull pairs the name with a
        // null value.
        SnmpVar[] bind = { oid, new SnmpNull() };
        variables.addElement(bind);
    }

    public String printVarBinds() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < variables.size(); i++) {
            SnmpVar[] bind = (SnmpVar[])variables.elementAt(i);
            if (i > 0)
                sb.append('\n');
            // Each binding prints as the OID, a colon and the value's tagged text, one per line
            // with no trailing newline.
            sb.append(bind[0].toString()).append(": ").append(bind[1].toTagString());
        }
        return(sb.toString());
    }

    private static byte[] wrap(byte type, byte[] body) {
        byte[] hdr = ASNTypes.build_header(type, body.length);
        byte[] buf = new byte[hdr.length+body.length];
        System.arraycopy(hdr, 0, buf, 0, hdr.length);
        System.arraycopy(body, 0, buf, hdr.length, body.length);
        return(buf);
    }

    private static void put(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }

    /**
     * Message ::= SEQUENCE { version, community, PDU }; the PDU is the
     * command tag around { request-id, error-status, error-index, bindings }.
     */
    byte[] encode() {
        byte seq = (byte)(ASNTypes.ASN_SEQUENCE | ASNTypes.ASN_CONSTRUCTOR);
        ByteArrayOutputStream binds = new ByteArrayOutputStream();
        for (int i = 0; i < variables.size(); i++) {
            SnmpVar[] bind = (SnmpVar[])variables.elementAt(i);
            ByteArrayOutputStream one = new ByteArrayOutputStream();
            put(one, bind[0].encode());
            put(one, bind[1].encode());
            put(binds, wrap(seq, one.toByteArray()));
        }
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        put(pdu, new SnmpInt(reqid).encode());
        put(pdu, new SnmpInt(errstat).encode());
        put(pdu, new SnmpInt(errindex).encode());
        put(pdu, wrap(seq, binds.toByteArray()));
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        put(msg, new SnmpInt(SnmpAPI.SNMP_VERSION_1).encode());
        put(msg, new SnmpString(community).encode());
        // The command byte serves as the PDU's tag, so the same encoder builds any request type.
        put(msg, wrap(command, pdu.toByteArray()));
        return(wrap(seq, msg.toByteArray()));
    }

    private static SnmpVar next(ByteArrayInputStream in, byte type) throws SnmpException {
        SnmpVar v = ASNTypes.decodeVar(in);
        if (v == null || v.Type != type)
            throw new SnmpException("Parse error: unexpected ASN type");
        return(v);
    }

    private static int sequence(ByteArrayInputStream in, byte type) throws SnmpException {
        int[] hdr = ASNTypes.parse_header(in);
        // The tag is compared as a byte because the header holds it as an int; a negative length
        // is rejected.
        if ((byte)hdr[0] != type || hdr[1] < 0)
            throw new SnmpException("Parse error: expected sequence");
        ASNTypes.checkStream(in, hdr[1]);
        return(hdr[1]);
    }

    /**
     * Fills this PDU from the bytes of a received message.
     */
    void decode(byte[] data, int len) throws SnmpException {
        byte seq = (byte)(ASNTypes.ASN_SEQUENCE | ASNTypes.ASN_CONSTRUCTOR);
        ByteArrayInputStream in = new ByteArrayInputStream(data, 0, len);
        sequence(in, seq);
        int version = ((Integer)next(in, SnmpAPI.INTEGER).toValue()).intValue();
        if (version != SnmpAPI.SNMP_VERSION_1)
            throw new SnmpException("Unsupported SNMP version " + version);
        community = (String)next(in, SnmpAPI.STRING).toValue();
        // The PDU header is read only for its tag, which becomes the command; its length is not
        // used.
        int[] hdr = ASNTypes.parse_header(in);
        command = (byte)hdr[0];
        reqid = ((Integer)next(in, SnmpAPI.INTEGER).toValue()).intValue();
        errstat = ((Integer)next(in, SnmpAPI.INTEGER).toValue()).intValue();
        errindex = ((Integer)next(in, SnmpAPI.INTEGER).toValue()).intValue();
        // left holds the byte count of the binding list, so the loop stops once that many bytes
        // have been consumed.
        int left = sequence(in, seq);
        variables = new Vector();
        while (left > 0) {
            // The stream's remaining count before and after one binding gives the bytes it took; a
            // 10-byte binding list holding two 5-byte bindings ends after two passes.
            int before = in.available();
            sequence(in, seq);
            SnmpVar[] bind = new SnmpVar[2];
            bind[0] = next(in, SnmpAPI.OBJID);
            bind[1] = ASNTypes.decodeVar(in);
            if (bind[1] == null)
                throw new SnmpException("Parse error: bad variable binding");
            variables.addElement(bind);
            left -= before - in.available();
        }
    }

    public SnmpPDU(SnmpAPI api) {
        this.api = api;
    }
}
