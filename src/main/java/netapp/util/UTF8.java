package netapp.util;

/**<B>UTF8</B>
 * Routines useful for UTF8 encoding
 * 1 TOTAL_MASK  00000111 mask with this 0xf8 
 * 2 110FFFFF    00111111 mask with this 0xc0
 * 3 1110FFFF    00001111 mask with this 0xf0
 * 4 11110FFF    00000111 mask with this 0xf8
 * F 10FFFFFF	 continuation
 * Multibyte chars start from the right and work left
 */
public class UTF8 {
	/**
	 * Keeps the 6 payload bits of a 10xxxxxx continuation byte.
	 */
	public static final int UTF_C_MASK = 0x3F;	/* Contributes to either UTF_2,3,4 */
	/**
	 * Keeps the 5 payload bits of a 110xxxxx two-byte lead.
	 */
	public static final int UTF_2_MASK = 0x1F;	/* Remainder							 */
	/**
	 * Keeps the 4 payload bits of a 1110xxxx three-byte lead.
	 */
	public static final int UTF_3_MASK = 0x0F;	/*  ""							 */
	
/**
 * Translate UTF8 string to G2 Unicode string
 * @param in UTF8 byte string for example " \uaabb\uddee" (7 bytes long)
 * @return G2 Unicode string of unicode characters <CR><EM> &#147;aabb&#148;&#148;ddee&#147;
 * @exception Exception UTF8 packaging error
 **/
public static String UTF8toUnicode(String in) throws Exception {
	if (in == null) return null;
	
	// The string is turned back into bytes with the platform default charset. The original UTF-8
	// bytes come back only when that charset maps each char to the byte it came from.
	byte[] inbytes = in.getBytes();
	StringBuffer buffer = new StringBuffer();
	int nCont = 0; //continuation counter
	int nChar = 0; // character counter
	char cChar; // character under test
	
	for (int i = 0; i < inbytes.length; i++) {
		cChar = (char)inbytes[i];
		// Java bytes are signed: 0xC2 reads as -62, and adding 0x100 gives 194, so the high-nibble
		// switch below sees 12.
		if (inbytes[i] < 0) cChar += 0x100; // unsign the byte
		if (nCont > 0){ // continuation character test, 0x80 = 10XXXXXX
			if ((cChar & 0xc0) == 0x80){ //OK, pick up the 6 lease sig. bits
				// Example: C2 A3 gives a lead payload of 0x02 and a continuation payload of 0x23.
				// (0x02 << 6) | 0x23 = 0xA3 = 163.
				nChar = (nChar << 6) | (UTF_C_MASK & cChar); 
				nCont--;
				// A char is appended only after its last continuation byte. Three-byte sequences
				// top out at 0xFFFF, so the result always fits in one char.
				if (nCont == 0) buffer.append((char) nChar); // finish
				continue;
			}
			// A non-continuation byte where one is expected aborts the whole conversion; i is the
			// byte index.
			throw new java.lang.Exception("missing multibyte continuation at position "+i);
		}
		// Dispatches on the top four bits of a lead byte.
		switch (cChar >> 4){
			case 12: // 1100
			case 13: // 1101
				/* 2 bytes */
				nCont = 1;
				nChar = UTF_2_MASK & cChar;
				break;
			case 14: // 1110
				/* 3 bytes */
				nCont = 2;
				nChar = UTF_3_MASK & cChar;
				break;
				
			// 0x80-0xBF are continuation bytes with no lead, and 0xF0-0xFF would start four-byte
			// sequences. Both are rejected, so only values up to 0xFFFF decode.
			case 8: // 1000
			case 9: // 1001
			case 10: //1010
			case 11: //1011
			case 15: //1111
				throw new java.lang.Exception("invalid byte at position "+i);
				
			default:
				// A zero byte ends the result and the bytes after it are ignored: 41 42 43 00 44
				// gives "ABC". The two-byte form C0 80 decodes to char 0 without stopping.
				if (cChar == 0x00) return buffer.toString(); // null terminator
				buffer.append(cChar); // one byte is OK if 7 bit
		}
	}
	// Input that ends inside a multibyte sequence throws rather than dropping the partial
	// character.
	if (nCont > 0)throw new java.lang.Exception("premature end of string");
    return buffer.toString();
}


/**
 * Translate UTF8 to SGML string
 * @param in UTF8 byte string for example " \uaabb\uddee" (7 bytes long)
 * @return ASCII string of unicode characters &' &#127;&#155;&#443&#255; '&
 * @exception Exception UTF8 packaging error
 **/
public static String UTF8toSGML(String in) throws Exception {
	// Null passes through; decoding errors propagate as exceptions from UTF8toUnicode.
	if (in == null) return null;
	// convert the 8 bit 'characters' to unicode
	// but maintain them as Java characters
	return UnicodetoSGML(UTF8toUnicode(in)); // will throw on error
} // end UTF8toSGML


/**
 * Translate G2 Unicode strings to SGML string
 * @param inUnicode G2 Unicode String Java UTF-16 with &#223; sequences
 * @return String with non-ASCII characters replaced by &#dddd; sequences
 **/
public static String UnicodetoSGML(String inUnicode) {
	if (inUnicode == null) return null;
	StringBuffer out = new StringBuffer();
	char cChar;
	for (int i = 0;i < inUnicode.length();i++){
		// Works per UTF-16 char: 163 becomes "&#163;", and a surrogate pair becomes two
		// references. Chars below 0x80, including '&', are copied unchanged.
		if ((cChar = inUnicode.charAt(i)) < 0x80) 
			out.append(cChar);
		else
			out.append("&#"+(int) cChar+";");
	}

    return out.toString();
}

/*--------------------------------------------------------------------------*/
/* MAIN - unit test driver */

	private static void testUTF8toUnicode(String desc, byte[] in) {
		try {
			String utf8 = new String(in);
			System.out.println(desc);
	 		String result = UTF8toUnicode(utf8);
	 		System.out.print("  result: ");
 			char cChar;
 			for (int i = 0;i < result.length();i++){
				if ((cChar = result.charAt(i)) < 0x80) 
					System.out.print(cChar);
				else
					System.out.print("&#"+(int) cChar+";");
 			}
			System.out.println();
	 	}
		catch (Exception e) {
			System.out.println("  "+e.toString());
		 }
	} // end testUTF8toUnicode 

	private static void testUTF8toSGML(String desc, byte[] in) {
		try {
			String utf8 = new String(in);
			System.out.println(desc);
	 		String result = UTF8toSGML(utf8);
	 		System.out.println("  result: " + result);
	 	}
		catch (Exception e) {
			System.out.println("  "+e.toString());
		 }
	} // end testUTF8toSGML 

	private static void testUnicodetoSGML(String desc, String in) {
		try {
			System.out.println(desc);
	 		String result = UnicodetoSGML(in);
	 		System.out.println("  result: " + result);
	 	}
		catch (Exception e) {
			System.out.println("  "+e.toString());
		 }
	} // end testUnicodetoSGML 
	
	 
	/**
	 * Main: Unit test 
	 * @param args You may supply a UTF8 string on command line an it
	 *   will be converted to SGML and Unicode. Otherwise runs the test cases. 
	 **/
	public static void main(String args[])
	{
		// Exactly one argument converts that argument; any other count runs the fixed cases below.
		if (args.length == 1) {
			testUTF8toSGML("user specified UTF8 to SGML:",args[0].getBytes());
			testUTF8toUnicode("user specified UTF8 to Unicode:",args[0].getBytes());
		} // user test
		else {
// TO SGML		
			System.out.println("UTF to SGML cases"); System.out.println();

			testUTF8toSGML("should be empty",new byte[] {});
 			testUTF8toSGML("premature end of string",new byte[] {(byte)0xef,(byte)0xbf});
			testUTF8toSGML("should be ABC",new byte[] {0x41, 0x42, 0x43, 0x00, 0x44, 0x45, 0x46});
			testUTF8toSGML("should be empty",new byte[] {0x00}); // terminator should stop
			testUTF8toSGML("should be an 'A'",new byte[] {0x41});
			testUTF8toSGML("should be char 0x7f",new byte[] {0x7f});
			testUTF8toSGML("should be character 0 exception",new byte[] {(byte)0x80});
			testUTF8toSGML("should be character 0 exception",new byte[] {(byte)0xf0});
			testUTF8toSGML("should be character 0 exception",new byte[] {(byte)0xFF});
			testUTF8toSGML("should encode to &#0;",new byte[] {(byte)0xc0,(byte)0x80});
			testUTF8toSGML("should encode to &#163;",new byte[] {(byte)0xc2,(byte)0xA3});
			testUTF8toSGML("should be character 1 exception",new byte[] {(byte)0xc2,0x00});
			testUTF8toSGML("should encode to &#0;",new byte[] {(byte)0xe0,(byte)0x80,(byte)0x80});
			testUTF8toSGML("should encode to &#65535;",new byte[] {(byte)0xef,(byte)0xbf,(byte)0xbf});
			testUTF8toSGML("should be character 2 exception",new byte[] {(byte)0xe0,(byte)0x80,(byte)0xff});
			testUTF8toSGML("should encode to &#163;&65535;&65535;",new byte[] {(byte)0xc2,(byte)0xA3,(byte)0xef,(byte)0xbf,(byte)0xbf,(byte)0xef,(byte)0xbf,(byte)0xbf});

// TO Unicode		
			System.out.println(); System.out.println("UTF to Unicode cases"); 
			System.out.println("  multi-byte printed as SGML"); System.out.println();
			testUTF8toUnicode("should encode to ABC",new byte[] {0x41, 0x42, 0x43, 0x00, 0x44, 0x45, 0x46});
			testUTF8toUnicode("should encode to &#163;",new byte[] {(byte)0xc2,(byte)0xA3});
			testUTF8toUnicode("should encode to &#163;&65535;&65535;",new byte[] {(byte)0xc2,(byte)0xA3,(byte)0xef,(byte)0xbf,(byte)0xbf,(byte)0xef,(byte)0xbf,(byte)0xbf});
		
// TO SGML		
			System.out.println(); System.out.println("UTF to Unicode cases"); 
			System.out.println("  multi-byte printed as SGML"); System.out.println();
			testUnicodetoSGML("should encode to ABC","ABC");
			testUnicodetoSGML("should encode to &#43707;cc&#56814;","\uaabbcc\uddee");
			testUnicodetoSGML("should encode to &#65535;","\uffff");
		
		}
	} // end main		
}
