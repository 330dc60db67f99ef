/*
 * Checks SnmpPDU encoding and decoding. A GET request must encode to a fixed byte sequence. A
 * response with one binding of each value type must decode back to the same header fields and
 * printed bindings. A truncated message must raise SnmpException, and malformed object identifiers
 * must give no value. The hex helper turns a space-separated hex string into the expected bytes.
 */
package Snmp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SnmpPDUTest {

    /**
     * Strips the spaces and parses each pair of hex digits into one byte; because the length is
     * halved, a single trailing digit would be ignored.
     */
    private static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void getRequestHasTheStandardEncoding() {
        SnmpPDU pdu = new SnmpPDU(null);
        pdu.command = SnmpAPI.GET_REQ_MSG;
        pdu.community = "public";
        pdu.reqid = 1;
        pdu.addNull(new SnmpOID("1.1.0"));      // relative to MIB-2: sysDescr.0
        assertArrayEquals(hex("30 26 02 01 00 04 06 70 75 62 6c 69 63 a0 19 02 01 01"
                + " 02 01 00 02 01 00 30 0e 30 0c 06 08 2b 06 01 02 01 01 01 00 05 00"), pdu.encode());
    }

    @Test
    public void responseRoundTripKeepsEveryType() throws Exception {
        SnmpPDU pdu = new SnmpPDU(null);
        pdu.command = SnmpAPI.GET_RSP_MSG;
        pdu.community = "secret";
        pdu.reqid = 0x3fffffff;
        pdu.errstat = 2;
        pdu.errindex = 1;
        // Each row is an {OID, value} pair. The values cover a string with a char above 0x7f, a
        // negative integer, a counter at the 32-bit maximum, timeticks, a gauge, an IP address, an
        // OID and a null.
        SnmpVar[][] binds = {
            { new SnmpOID(".1.3.6.1.2.1.1.1.0"), new SnmpString("a\u00ffb") },
            { new SnmpOID(".1.3.6.1.4.1.4294967295.200"), new SnmpInt(-129) },
            { new SnmpOID(".2.999.1"), new SnmpCounter(0xFFFFFFFFL) },
            { new SnmpOID(".1.3.6.1.2.1.1.3.0"), new SnmpTimeticks(8640123L) },
            { new SnmpOID(".1.3.6.1.2.1.2.2.1.5.1"), new SnmpGauge(128L) },
            { new SnmpOID(".1.3.6.1.2.1.4.20.1.1.10.1.2.3"), new SnmpIpAddress(new byte[] { 10, 1, 2, 3 }) },
            { new SnmpOID(".1.3.6.1.2.1.1.2.0"), new SnmpOID(".1.3.6.1.4.1.8072.3.2.10") },
            { new SnmpOID(".1.3.6.1.2.1.1.4.0"), new SnmpNull() },
        };
        for (int i = 0; i < binds.length; i++)
            pdu.variables.addElement(binds[i]);
        byte[] wire = pdu.encode();

        SnmpPDU back = new SnmpPDU(null);
        back.decode(wire, wire.length);
        assertEquals(SnmpAPI.GET_RSP_MSG, back.command);
        assertEquals("secret", back.community);
        assertEquals(0x3fffffff, back.reqid);
        assertEquals(2, back.errstat);
        assertEquals(1, back.errindex);
        // Comparing the printed bindings of the sent and the decoded PDU checks every binding at
        // once; the asserts below pin the exact text for some of the types.
        assertEquals(pdu.printVarBinds(), back.printVarBinds());
        String[] lines = back.printVarBinds().split("\n");
        assertEquals(".1.3.6.1.2.1.1.1.0: STRING: a\u00ffb", lines[0]);
        assertEquals(".1.3.6.1.4.1.4294967295.200: INTEGER: -129", lines[1]);
        assertEquals(".2.999.1: Counter: 4294967295", lines[2]);
        // Timeticks are hundredths of a second: 8640123 ticks are 86401.23 s, which is 1 day and
        // 1.23 s.
        assertEquals(".1.3.6.1.2.1.1.3.0: Timeticks: (8640123) 1 days, 0:00:01.23", lines[3]);
        assertEquals(".1.3.6.1.2.1.1.2.0: OBJID: .1.3.6.1.4.1.8072.3.2.10", lines[6]);
        SnmpVar ip = ((SnmpVar[])back.variables.elementAt(5))[1];
        assertEquals(SnmpAPI.IPADDRESS, ip.Type);
        // The value comes back as a String, and ISO-8859-1 maps each char from 0 to 255 to the
        // same byte, so the four octets can be recovered for netbToString.
        assertEquals("10.1.2.3", SnmpIpAddress.netbToString(((String)ip.toValue()).getBytes("ISO-8859-1")));
        // a truncated message is an error, not a short PDU
        byte[] cut = new byte[wire.length - 3];
        // Dropping the last three bytes leaves the outer length claiming more bytes than the
        // message holds.
        System.arraycopy(wire, 0, cut, 0, cut.length);
        try {
            new SnmpPDU(null).decode(cut, cut.length);
            fail("truncated message decoded");
        } catch (SnmpException e) {
        }
    }

    @Test
    public void malformedObjectIdentifiersAreRefused() throws Exception {
        // Each of these must give a null value: a non-numeric arc, an empty arc, a trailing dot, a
        // first arc above 2, a second arc of 40 under first arc 1, a lone arc, a negative arc, an
        // arc past 2^32-1, and the empty string.
        String[] bad = { "1.x.0", ".1.3..6", ".1.3.", ".3.1", ".1.40", ".1", "-1.2", ".1.3.4294967296", "" };
        for (int i = 0; i < bad.length; i++)
            assertNull(bad[i], new SnmpOID(bad[i]).toValue());
        // a sub-identifier with its top bit set survives the base-128 encoding
        SnmpOID big = new SnmpOID(".2.4294967215.4294967295");
        // Under first arc 2, the first two arcs merge into 2*40 + 4294967215 = 4294967295, the
        // unsigned 32-bit maximum, which must still print back unchanged after the round trip.
        SnmpVar back = ASNTypes.decodeVar(new ByteArrayInputStream(big.encode()));
        assertEquals(".2.4294967215.4294967295", back.toString());
    }
}
