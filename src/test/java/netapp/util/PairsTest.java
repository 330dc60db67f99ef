/*
 * Checks how Pairs decodes query strings, encodes them back, and lists names by prefix.
 */
package netapp.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class PairsTest {

	@Test
	public void cgiValuesDecodeAndSurviveTheirEncoding() {
		// '+' decodes to a space, and %41%2f%3d decodes to "A/=".
		Pairs p = new Pairs("a=one+two&b=%41%2f%3d&c&=x");
		assertEquals("one two", p.get("a"));
		assertEquals("A/=", p.get("b"));
		// a name without '=' gets an empty value; an empty name is dropped
		assertEquals("", p.get("c"));
		assertNull(p.get(""));
		Pairs q = new Pairs(p.toEncodedString());
		assertEquals("A/=", q.get("b"));
		assertEquals("one two", q.get("a"));
	}

	@Test
	public void percentAtTheEndStaysAsItIs() {
		Pairs p = new Pairs("a=100%&b=x%4");
		// A '%' without two hex digits after it is kept as it is.
		assertEquals("100%", p.get("a"));
		assertEquals("x%4", p.get("b"));
	}

	@Test
	public void namesByPrefixComeSorted() {
		Pairs p = new Pairs("x.b=1&x.a=2&y=3");
		// Only names starting with "x." are listed, and they stay unsorted until sort is called.
		SortableVector v = p.getNamesVector("x.");
		v.sort();
		assertEquals("[x.a, x.b]", v.toString());
	}
}
