package Snmp;

import java.io.ByteArrayInputStream;

/**
* This class can be used to decode or encode ASN bytes.
*/
public class ASNTypes
{

    static int MAX_SUBID = -1;	// 0xFFFFFFFF
    static int MAX_OID_LEN = 64;	// 64

    //
    // #defines for packet types
    //
    final static byte	ASN_BOOLEAN = 0x01;
    final static byte	ASN_INTEGER = 0x02;
    final static byte	ASN_BIT_STR = 0x03;
    final static byte	ASN_OCTET_STR = 0x04;
    final static byte       ASN_NULL = 0x05;
    final static byte	ASN_OBJECT_ID = 0x06;
    final static byte	ASN_SEQUENCE = 0x10;
    final static byte	ASN_SET = 0x11;


    //
    // defines for general asn stuff (primitive, constructed, etc)
    //
    final static byte	ASN_UNIVERSAL = (byte)0x00;
    final static byte	ASN_APPLICATION = (byte)0x40;
    final static byte	ASN_CONTEXT = (byte)0x80;
    final static byte	ASN_PRIVATE = (byte)0xC0;

    final static byte	ASN_PRIMITIVE = (byte)0x00;
    final static byte	ASN_CONSTRUCTOR = 0x20;

    //
    // def's for length field ...
    //
    final static byte	ASN_LONG_LEN = (byte)0x80;
    final static byte	ASN_EXTENSION_ID = 0x1F;
    final static byte	ASN_BIT8 = (byte)0x80;


   /*
    Decodes the next variable from the stream. Returns null if no
    header could be read or the length is invalid.
   */
    public static SnmpVar decodeVar(ByteArrayInputStream p_byte_stream)
            throws SnmpException
    {
        // Returns null, not an exception, when the header cannot be read or its length is -1, so
        // callers must check for null before using the result.
        int     			header_len[];
        SnmpVar                         objp = null;

        // header_len holds {type, length}; the type is sign-extended from a byte, so application
        // tags such as 0x41 stay positive while tags with the top bit set come out negative.
        header_len = parse_header(p_byte_stream);
        if (header_len == null)
            return null;

        if (header_len[1] == -1)
        {
            return null;
        }
        // Each branch only creates an empty holder of the right class; the actual value is filled
        // in by decode() below.
        if(header_len[0] == ASN_INTEGER)
        {
            objp = new SnmpInt(0);
        }
        else if(header_len[0] == ASN_OCTET_STR)
        {
            objp = new SnmpString(null);
        }
        else if(header_len[0] == ASN_OBJECT_ID)
        {
            objp = new SnmpOID(null);
        }
        else if(header_len[0] == ASN_NULL)
        {
            objp = new SnmpNull();
        }
        else if(header_len[0] == ASN_APPLICATION)
        {
            // Application tag 0x40 with no low bits set is the IpAddress type.
            objp = new SnmpIpAddress("0.0.0.0");
        }
        else if(header_len[0] == (ASN_APPLICATION | 1) )
        {
            objp = new SnmpCounter(0L);
        }
        else if(header_len[0] == (ASN_APPLICATION | 2) )
        {
            objp = new SnmpGauge(0L);
        }
        else if(header_len[0] == (ASN_APPLICATION | 3) )
        {
            objp = new SnmpTimeticks(0L);
        }
        else if(header_len[0] == (ASN_APPLICATION | 4) )
        {
            objp = new SnmpOpaque(null);
        }
        else
        {
            // An unknown tag throws, and the stream is left positioned just after the length
            // bytes.
            throw new SnmpException("Cannot decode ASN Type: "+header_len[0] );
        }

        // Type is set again from the wire, overriding whatever the constructor assigned.
        objp.Type = (byte)header_len[0];
        objp.decode(p_byte_stream, header_len[1]);
        return objp;
    }

    /*
     * Builds the typed header.
     */
    static byte[] build_header(byte type, int length) {
        byte lenbuf[], hdrbuf[];

        lenbuf = build_length(length);

        // The header is the type byte followed by the encoded length, so its size is one byte more
        // than the length encoding.
        hdrbuf = new byte[lenbuf.length+1];
        System.arraycopy(lenbuf, 0, hdrbuf, 1, lenbuf.length);
        hdrbuf[0] = type;
        return(hdrbuf);
 }

   /****************************************************************
    *
    * parse_header
    *
    * Reads the type and length of the next element from the
    * stream and returns them as {type, length}.
    *
    ****************************************************************/
    static int[] parse_header( ByteArrayInputStream p_byte_stream )
            throws SnmpException
    {
        int header_data[] = new int[2];
        //
        // Reads from the stream, constructs the information for the caller
        //

        checkStream( p_byte_stream, 2 );
        // The cast to byte keeps the tag sign-extended, which the type comparisons in decodeVar
        // rely on.
        header_data[0] = (int)((byte)p_byte_stream.read());
        // Low five bits all set mark a multi-byte tag, which this parser rejects.
        if (IS_EXTENSION_ID(((byte)header_data[0])))
        {
            throw new SnmpException("Parse error: can't process ID >= 30");
        }

        header_data[1] = parse_length(p_byte_stream);
        return header_data;

   }

    /*************************************************************************
    ** build_length
    **
    ** Takes the length and returns it in the format in which it can be sent
    ** over the network.
    **************************************************************************/
    static byte[] build_length(int length) {

        int		ix_SentLength = 0;
        byte  	intbuf[];

        // Short form is used below 0x80: one byte holding the length itself, for example 5 encodes
        // as 0x05.
        if (length < 0x80) {
            intbuf = new byte[1];
            intbuf[ix_SentLength++] = (byte)length;
        }
        else {
            // Long form with one length byte, for example 200 encodes as 0x81 0xC8.
            if (length <= 0xFF) {
                intbuf = new byte[2];
                intbuf[ix_SentLength++] = ((byte)(ASN_LONG_LEN | 1));
                intbuf[ix_SentLength++] = (byte) length;
            }
            else {
                // Lengths above 0xFF always use two length bytes, for example 300 encodes as 0x82
                // 0x01 0x2C; any bits above 16 are dropped.
                intbuf = new byte[3];
                intbuf[ix_SentLength++] = (byte)(ASN_LONG_LEN | 2);
                intbuf[ix_SentLength++] = (byte)((length >> 8) & (0xFF));
                intbuf[ix_SentLength++] = (byte)(length & (0xFF));
            }
        }

        return intbuf;

    }

    //
    // Return the length portion of the header
    //
    static int parse_length(ByteArrayInputStream p_byte_stream) throws SnmpException
    {
        int		number_bytes;

        int	length = -1;
        byte	firstbyte;

        //
        // Pre-condition: Has the type already been read from the stream
        //
        checkStream(p_byte_stream, 1);
        firstbyte = (byte)p_byte_stream.read();
        // Top bit clear means short form, so the byte is the length (0 to 127).
        if ((firstbyte & 0x80) == 0) {
            length = firstbyte;
        }
        else {
            // In long form the low seven bits give how many length bytes follow.
            number_bytes = firstbyte & (~ASN_LONG_LEN);
            if (number_bytes == 0)
                throw new SnmpException("We don't support indefinite lengths");
            // At most four bytes are accepted; four bytes with the top bit set can produce a
            // negative int.
            if (number_bytes > 4)
                throw new SnmpException("we can't support data lengths that long"+number_bytes);
            length = 0;
            checkStream( p_byte_stream, number_bytes );

            while (number_bytes-- > 0)
            {
                // Bytes are read big-endian, unsigned, for example 0x01 0x2C gives 300.
                length = (length << 8) | byteToInt(((byte)p_byte_stream.read()));
            }
        }
        return length;

    }

    /**
     * Maps a signed byte to 0..255, for example -1 becomes 255.
     */
    public static int byteToInt(byte pByte) {
        if (pByte < 0)
            return (256 + pByte);
        else
            return (pByte);
    }


    //
    // 	Asserts that there are still length bytes left in the stream
    //
    static void checkStream(ByteArrayInputStream p_stream, int p_length) throws SnmpException {

        // Checks bytes still available against the count needed, and throws instead of letting
        // read() return -1 in the middle of a parse.
        if (p_stream.available() < p_length)
        {
            //
            // Does not have enough bytes to satisfy the parse job
            //
            throw new SnmpException("Parse error: Not enough bytes in Byte stream");
        }
        return;
    }

    static boolean IS_CONSTRUCTOR(byte pByte) {
        return ((pByte & ASN_CONSTRUCTOR) != 0);
    }
    static boolean IS_EXTENSION_ID(byte pByte) {
        // True only when all five low tag bits are set, as 0x1F is.
        return ((pByte & ASN_EXTENSION_ID) == ASN_EXTENSION_ID);
    }
}
