package Snmp;

import java.io.ByteArrayInputStream;

/**
 * This class is the base of all SNMP variable types.  Each type
 * encodes itself to and decodes itself from ASN.1 BER bytes.
 */
public abstract class SnmpVar {

    /**
     * The ASN tag of this variable, as sent on the wire.
     */
    public byte Type;

    /**
     * The value as a plain Java object: a Long for unsigned types, a String for strings, an int[]
     * for OIDs.
     */
    public abstract Object toValue();

    public abstract String toTagString();

    /**
     * Returns the BER bytes, header included.
     */
    abstract byte[] encode();

    /**
     * Reads p_length content bytes (the header has been read already).
     */
    abstract boolean decode(ByteArrayInputStream p_byte_stream,
                            int p_length) throws SnmpException;
}
