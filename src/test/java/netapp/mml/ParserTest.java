/*
 * Checks how the MML Parser expands page text against a Pairs table and writes the result to a
 * Writer. The cases cover for loops with break and continue, conditions and else, macros defined
 * in the page, set, defaults and arithmetic in ${...} references, and include resolved through the
 * mml.searchPath entry of the same Pairs. Each case builds its own Pairs, so no state is shared
 * between tests except the temporary folder.
 */
package netapp.mml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;

import netapp.util.Pairs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MML expansion: loops, break and continue, conditions, macros defined in a page, include. */
public class ParserTest {

	/**
	 * JUnit creates a fresh temporary directory for each test and deletes it afterwards, so
	 * include files written there never leak between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Expands into an in-memory writer so that a test can compare the whole output as one string.
	 */
	static String expand(String src, Pairs p) throws Exception {
		StringWriter w = new StringWriter();
		new Parser().expand(src, p, w);
		return w.toString();
	}

	@Test
	public void loopsBreakAndContinue() throws Exception {
		Pairs p = new Pairs();
		p.set("vols", "vol0 vol1 vol2 vol3");
		// The test expects continue to skip vol1, the loop to end right after printing vol2, and
		// vol3 never to be reached.
		assertEquals("[vol0][vol2]",
			expand("<for index=\"v\" in=\"${vols}\"><if condition=\"${v:=vol1?x}\"><continue/></if>"
				+ "[${v}]<if condition=\"${v:=vol2?x}\"><break/></if></for>", p));
		// The second list is walked in step with the first and bound to n, while the first list's
		// value is read through ${_}; on the third pass there is no second value, so n expands to
		// empty and gives "c=".
		assertEquals("a=1 b=2 c=", expand("<for in=\"a b c\" in2=\"1 2\" index2=\"n\">${_}=${n} </for>", p).trim());
	}

	@Test
	public void breakOutsideALoopEndsTheExpansion() throws Exception {
		// A break with no enclosing loop must escape expand as MMLBreakException, so reaching
		// fail() means it was swallowed.
		try {
			expand("before<break/>after", new Pairs());
			fail();
		} catch (MMLBreakException e) {
		}
		// A stray continue is expected to discard the whole output, including the text before it,
		// rather than throw.
		assertEquals("", new Parser().expandToString("before<continue/>after", new Pairs()));
	}

	@Test
	public void conditionsDefinesAndSet() throws Exception {
		Pairs p = new Pairs();
		p.set("host", "filer1");
		// The row tag calls the Row macro, with its attribute as ${label} and its body as
		// ${contents}; nohost is unset and an empty condition is false, so the nested else gives
		// "z"; ${missing:-bold} falls back to "bold".
		String page = "<define name=\"Row\"><td>${label}</td><td>${contents}</td></define>"
			+ "<if condition=\"${host}\"><row label=\"name\">${host}</row><else>none</if>"
			+ "<if condition=\"${nohost}\">x<else><if condition=\"\">y<else>z</if></if>"
			+ "<set shown=\"yes\"/>${shown} <b>${missing:-bold}</b>";
		assertEquals("<td>name</td><td>filer1</td>zyes <b>bold</b>", expand(page, p));
	}

	@Test
	public void dollarBeforeATagIsText() throws Exception {
		// A dollar sign followed by a tag instead of "{" must stay literal text.
		assertEquals("$5", expand("$<if condition=\"1\">5</if>", new Pairs()));
	}

	@Test
	public void emptySubscriptIsTheFirstField() throws Exception {
		Pairs p = new Pairs();
		p.set("vols", "vol0 vol1");
		// n is unset, so the subscript is empty and is expected to select field 0.
		assertEquals("vol0", expand("${vols[${n}]}", p));
	}

	@Test
	public void arithmeticOnADecimalValueKeepsItsFraction() throws Exception {
		Pairs p = new Pairs();
		p.set("x", "2.5");
		// 2.5 times 2 must print as 5.0; integer arithmetic would drop the fraction.
		assertEquals("5.0", expand("${x:=*2}", p));
	}

	@Test
	public void includeClosesTheFile() throws Exception {
		File dir = tmp.getRoot();
		FileWriter w = new FileWriter(new File(dir, "part.mml"));
		w.write("x");
		w.close();
		Pairs p = new Pairs();
		p.set("mml.searchPath", dir.getPath());
		// Forty includes in total, half of them with format="plain", so a descriptor left open by
		// either path would show up below.
		for (int i = 0; i < 20; i++)
			expand("<include file=\"part.mml\"/><include file=\"part.mml\" format=\"plain\"/>", p);
		int open = 0;
		// Counts this process's open descriptors that point at the included file; this needs the
		// Linux /proc filesystem.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(new File(dir, "part.mml").getCanonicalPath()))
				open++;
		assertEquals(0, open);
	}

	@Test
	public void includeFromTheSearchPath() throws Exception {
		File dir = tmp.getRoot();
		FileWriter w = new FileWriter(new File(dir, "part.mml"));
		w.write("part of ${page}");
		w.close();
		w = new FileWriter(new File(dir, "vars.nv"));
		w.write("a=1 b='${page}'");
		w.close();
		Pairs p = new Pairs();
		// The search path is colon-separated and its first entry does not exist, so each file must
		// be found in the second directory.
		p.set("mml.searchPath", "/nonexistent:" + dir.getPath());
		p.set("page", "main");
		// A missing file becomes an HTML comment in the output; the .nv file is read as pairs, so
		// a is 1 and b keeps its text ${page} unexpanded, without the quotes.
		assertEquals("part of main|<!-- File gone.mml not found. -->|1 ${page}",
			expand("<include file=\"part.mml\"/>|<include file=\"gone.mml\"/>|"
				+ "<include file=\"vars.nv\"/>${a} ${b}", p));
	}
}
