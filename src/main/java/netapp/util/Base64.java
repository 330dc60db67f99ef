/*
 * Converts bytes to and from Base64 text. encode packs each group of three bytes into a 24-bit
 * number and emits four 6-bit alphabet characters, padding a short final group with '='. decode
 * adds 6 bits for each alphabet character and writes out a byte whenever 8 or more bits are
 * pending.
 */
package netapp.util;

import java.io.ByteArrayOutputStream;

/** Base64 (RFC 2045) encoding and decoding, as in Basic authorization headers. */
public class Base64 {
	private static final String ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i += 3) {
			// For example, the bytes 'M','a' give n = 0x4D6100, whose 6-bit groups 19, 22 and 4
			// become "TWE", followed by one '='.
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) n |= (data[i+1] & 0xff) << 8;
			if (i + 2 < data.length) n |= data[i+2] & 0xff;
			sb.append(ALPHABET.charAt((n >> 18) & 63));
			sb.append(ALPHABET.charAt((n >> 12) & 63));
			sb.append(i + 1 < data.length ? ALPHABET.charAt((n >> 6) & 63) : '=');
			sb.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
		}
		return sb.toString();
	}

	/** Characters outside the alphabet (padding, white space) are skipped. */
	public static byte[] decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 0, bits = 0;
		for (int i = 0; i < s.length(); i++) {
			int v = ALPHABET.indexOf(s.charAt(i));
			if (v < 0)
				continue;
			n = (n << 6) | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write((n >> bits) & 0xff);
			}
		}
		return out.toByteArray();
	}
}
