/*
 * Represents an SNMP IpAddress as an SnmpString whose value holds the four address bytes, one per
 * char. The constructors fill that value from a host string or from raw bytes. encode writes those
 * chars back out as bytes under the IPADDRESS header, and toString renders them in dotted form.
 */
package Snmp;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class represents an SNMP IpAddress type.
 */
public class SnmpIpAddress extends SnmpString {

    public String toString() {
        byte rb[];
        // Fewer than four stored chars means no address was set, so null is returned.
        if(value.length() < 4)
            return(null);
        rb = new byte[4];
        value.getBytes(0, 4, rb, 0);
        InetAddress ia;
        try {
            // Resolves the dotted form to get InetAddress's own string form; if resolution fails,
            // the plain dotted text is returned.
            ia = InetAddress.getByName(netbToString(rb));
            return(ia.toString());
        } catch (UnknownHostException e) {
            return(netbToString(rb));
        }
    }

    public String toTagString() {
        return(new String("IpAddress: "+this.toString()));
    }

    byte[] encode() {
        int len = value.length();
        byte[] hdr = ASNTypes.build_header(SnmpAPI.IPADDRESS, len);
        if(hdr == null)
            return(null);
        byte[] buf = new byte[hdr.length+len];
        System.arraycopy(hdr, 0, buf, 0, hdr.length);
        // This String.getBytes form keeps only the low byte of each char, which restores the
        // original address bytes.
        value.getBytes(0, len, buf, hdr.length);
        return(buf);
    }

    /***********************************************************************
     * DESCRIPTION: Converts an address in network byte order to format for
     *              human viewing.
     ***********************************************************************/
    public static String netbToString( byte[] addr ) {
        // Needs at least four bytes; only the first four appear in the result. Example: {192, 168,
        // 0, 1} as signed bytes prints as 192.168.0.1.
        int[] a = new int[addr.length];
        for(int i = 0; i<addr.length; i++)
            a[i] = ASNTypes.byteToInt(addr[i]);
        return(new String(""+a[0]+"."+a[1]+"."+a[2]+"."+a[3]));
    }

    public SnmpIpAddress(String dotdecimal) {
        super("");
        this.Type = SnmpAPI.IPADDRESS;
        InetAddress ia = null;
        // getByName also accepts host names. If lookup fails, the error is printed and the value
        // stays empty.
        try {
            ia = InetAddress.getByName(dotdecimal);
            value = new String(ia.getAddress(),0);
        } catch (SecurityException e) {
            System.err.println("Security error creating SnmpIpAddress instance."+e);
        } catch (UnknownHostException e) {
            System.err.println("Error creating SnmpIpAddress: invalid String arg."+e);
        }
    }

    public SnmpIpAddress(byte[] address) {
        super("");
        // Any length other than four leaves the value empty.
        if(address.length == 4)
            value = new String(address, 0);
        else
            System.err.println("Error creating SnmpIpAddress: invalid byte arg.");
        this.Type = SnmpAPI.IPADDRESS;
    }
}
