package netapp.mml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import netapp.mml.macro.VariableMacro;
import netapp.util.NestedPairs;
import netapp.util.Pairs;

/**
 * Expands MML text. Plain text is copied as is, ${...} references and tags naming a macro in
 * m_table are expanded, and other tags are copied. Comments are dropped unless they start with the
 * mml-preserve marker.
 */
public class Parser {

	private static final String mml_preserve = "mml-preserve";
	
	/**
	 * Symbol table for macros. Maps macro names to their Macro objects. (Not
	 * the same as arguments.)
	 */
	public MacroTable m_table = new MacroTable();

	/**
	 * Argument table for macros. This is a list of name-value pairs for
	 * arguments.
	 */
	public Pairs m_pairs;

	/**
	 * Expands a string of text and returns the result as a string
	 * 
	 * @param src
	 *            UTF-8 encoded string to expand
	 * @param pairs
	 *            name-value pairs of arguments
	 * @return result of expansion, or an empty string on error
	 */
	public String expandToString(String src, Pairs pairs) {
		try {
			Writer writer = new StringWriter();
			expand(src, pairs, writer);
			return writer.toString();
		} catch (IOException iox) {
			// Any expansion error discards all output written so far and yields an empty string.
			return "";
		} catch (MMLException mx) {
			return "";
		} // <try>
	} // <Parser.expandToString(String, Pairs)>

	/**
	 * Expands a string of with default Pairs and returns the result as a string
	 * 
	 * @param src
	 *            UTF-8 encoded string to expand
	 * @return result of expansion
	 */
	public String expandToString(String src) {
		return expandToString(src, m_pairs);
	} // <Parser.expandToString(String)>

	/**
	 * Expands a String using the default Pairs
	 * 
	 * @param src
	 *            UTF-8 encoded string to expand
	 * @param out
	 *            Writer to write expansion result to
	 */
	public void expand(String src, Writer out) throws IOException, MMLException {

		// Uses the parser's own argument table, built in the constructor.
		expand(src, m_pairs, out);

	} // <Parser.expand(String, Writer)>

	/**
	 * Expands a reader using default Pairs and writes to a writer
	 * 
	 * @param reader
	 *            a reader at input data stream
	 * @param writer
	 *            a writer to write expansion result to
	 */
	public void expand(java.io.Reader reader, java.io.Writer writer) throws IOException, MMLException {

		expand(reader, m_pairs, writer);

	} // <Parser.expand(Reader, Writer)>

	/**
	 * Expands an input string
	 * 
	 * @param src
	 *            UTF-8 encoded input string
	 * @param pairs
	 *            a sequence of nested name-value pairs of arguments
	 * @param writer
	 *            writer to write output to
	 */
	public void expand(String src, Pairs pairs, Writer writer) throws IOException, MMLException {

		// A null source writes nothing and does not flush the writer.
		if (null == src) {
			return;
		} // <if nothing to do>

		// The tokenizer asks m_table which tag names are macros. The loop ends only at EOF or when
		// an exception is thrown.
		for (Tokenizer tok = new Tokenizer(src, m_table ); true; ) {

			switch (tok.nextToken()) {

				case Tokenizer.EOF :
					writer.flush();
					return;

				case Tokenizer.TEXT :
					writer.write(tok.rawValue);
					break;

				case Tokenizer.VARIABLE :
					// expand a ${...} reference in its own argument scope
					NestedPairs nested = new NestedPairs(pairs);

					VariableMacro vmacro = new VariableMacro();
					// The variable is expanded in its own nested scope, so bindings made while
					// expanding it do not change pairs.
					vmacro.parse(this, tok.strippedValue, nested);
					vmacro.expand(this, nested, writer);
					break;

				case Tokenizer.COMMENT :
					// comments starting with mml-preserve are written out
					// without the marker; all others are dropped
					int hint = tok.strippedValue.indexOf(mml_preserve) ;
					// The marker may start at index 0 or 1, so "<!--mml-preserve" and "<!--
					// mml-preserve" both count. For example, "<!-- mml-preserve keep -->" is
					// written as "<!-- keep -->".
					if (hint==0 || hint==1) {
						int k= tok.rawValue.indexOf(mml_preserve) ;
						int m= k+mml_preserve.length() ;
						writer.write(tok.rawValue.substring(0, k));
						// m is always in range because rawValue ends with "-->" after the marker.
						if (' '==tok.rawValue.charAt(m)) {
							m++ ;
						}
						writer.write(tok.rawValue.substring(m));
					}
					break;
					
				case Tokenizer.BEGTAG :
					// containsKey may load and cache a macro class as a side effect.
					if ((tok.tagName == null) || (!m_table.containsKey(tok.tagName))) {
						// does not map to a function
						writer.write(tok.rawValue);
						break;
					}

					boolean terminatorFound = false;

					// we found a beginning tag.
					// tag is in tok.strippedValue. 
					NestedPairs subarguments = new NestedPairs(pairs);

					// A trailing "/" marks a self-closing tag. No contents are read even if the
					// macro needs a terminator, and the slash is removed so it is not parsed as an
					// attribute.
					if (tok.strippedValue.endsWith("/")) {
						terminatorFound = true;
						StringBuffer sbuff = new StringBuffer(tok.strippedValue);
						sbuff.setLength(sbuff.length()-1);
						tok.strippedValue = sbuff.toString();
					}
					
					// set up to parse stripped value in search of attributes
					StringParser parser = new StringParser(tok.strippedValue);

					// skip over the macro name part
					parser.advanceTo(" \t\n");

					// capture all name value pairs of the tag
					parseNameValuePairs(subarguments, parser);

					// find the macro
					Macro macro = (Macro) m_table.get(tok.tagName);

					// see if we need a terminator. If so, read to it
					// and store definition as macro argument 'contents'.
					if (macro.needsTerminator() && !terminatorFound) {
						// Consumes tokens from the same tokenizer, so the contents are passed to
						// the macro unexpanded. Throws IOException if the input ends first.
						String contents = parseToUnnestedTerminator(tok, macro.name());
						subarguments.set("contents", contents);
					}

					macro.expand(this, subarguments, writer);
					break;

				case Tokenizer.ENDTAG :
					// End tags reached outside any macro's contents are copied verbatim.
					writer.write(tok.rawValue);
					break;

				default :
					break;

			} // <switch token type>

		} // <while not EOF>

	} // </expand(String, Pairs, Writer)>

	/**
	 * Expands an input Reader
	 * @param reader a reader at the data stream
	 * @param pairs a sequence of pairs of arguments
	 * @param writer the writerto write output to
	 */
	public void expand(Reader reader, Pairs pairs, Writer writer) throws IOException, MMLException {

		StringBuffer buff = new StringBuffer();
		char[] buffer = new char[1024];
		int numRead;

		try {
			// A read error or a zero-length read ends input quietly, and whatever was read so far
			// is still expanded.
			while ((numRead = reader.read(buffer, 0, buffer.length)) > 0) {
				buff.append(buffer, 0, numRead);
			} // <while inputReader has data>
		} catch (Exception e) {
			// no output thrown back to caller
		} // <try to read the inputReader>

		expand(buff.toString(), pairs, writer);
	} // <Parser.expand(Reader, Pairs, Writer)>

	//###################
	//##
	//##  Internal methods
	//##
	//###################

	/**
	 * Finds next occurrence of the terminator to a macro. The terminator is <code>&lt;/macro_name&gt;</code>
	 * for a Macro named <code>macro_name</code>. Terminating counts are
	 * important here. That is, nesting occurs when two or more terminator
	 * candidates are seen. Thus, we must match the terminator with the
	 * outermost macro call. Consider the following code:
	 *
	 * <verbatim>
	 * &lt;macroName&gt;
	 *         text1
	 *         &lt;macroName&gt;
	 *                 text2
	 *         &lt;/macroName&gt;
	 *         text3
	 * &lt;/macroName&gt;
	 * </verbatim>
	 * 
	 * Here, all text after the first tag up to (but not including) the last
	 * terminator is returned, including the nested macro call.
	 * <p>
	 * 
	 */
	private String parseToUnnestedTerminator(Tokenizer tokenizer, String terminatorName)
		throws IOException {

		// depth counts nested begin tags with the same name. Only the end tag met at depth 0
		// closes the macro, and it is not included in the result.
		int depth = 0;
		StringBuffer sbuff = new StringBuffer(32);

		while (true) {

			switch (tokenizer.nextToken()) {

				case Tokenizer.EOF :
					throw new IOException("Macro " + terminatorName + " is not terminated");

				case Tokenizer.TEXT :
				case Tokenizer.VARIABLE :
				case Tokenizer.COMMENT :
					sbuff.append(tokenizer.rawValue);
					break;

				case Tokenizer.BEGTAG :
					if ((tokenizer.tagName != null)
						&& terminatorName.equalsIgnoreCase(tokenizer.tagName)) {
						depth += 1;
					} // <if nesting increases>
					sbuff.append(tokenizer.rawValue);
					break;

				case Tokenizer.ENDTAG :
					if (tokenizer.tagName != null
						&& tokenizer.tagName.equalsIgnoreCase(terminatorName)) {
						// Nested end tags for the same name stay part of the contents.
						if (depth > 0) {
							depth -= 1;
							sbuff.append(tokenizer.rawValue);
							break;
						}
						// we have found our terminator
						return sbuff.toString();
					} // <if well-nested terminator> 
					// End tags of other names are kept as text.
					sbuff.append(tokenizer.rawValue);
					break;

			} // <switch tok.nextToken()>

		} // <while looking for terminator>

	} // </Parser.parseToUnnestedTerminator(Tokenizer, String)>

//###################
//##
//##  Implementation
//##
//###################

	/**
	 * parse name=value pairs.
	 */
	public void parseNameValuePairs(Pairs pairs, StringParser parser) {

		final String whitespace = " \t\n";

		for (;;) {

			String key;
			String val;
			int quote;

			// grab whitespace
			if (whitespace.indexOf(parser.peekChar()) >= 0) {
				parser.nextChar();
				continue;
			} // <grab whitespace>

			// see whether we've finished
			if (-1 == parser.peekChar()) {
				return;
			}

			// The key is everything up to '=' and is expanded too. Spaces before '=' stay in it,
			// so "x =1" gives key "x ". Without any '=', the rest of the tag becomes the key.
			key = expandToString(parser.advanceTo("="), pairs);

			// consume equals sign
			if ('=' == parser.peekChar()) {
				parser.nextChar();
			} // <if consuming equals>

			// see whether the value is quoted
			quote = parser.peekChar();
			// Inside quotes, a backslash before the quote character gives the quote itself. Other
			// backslashes are kept with the following character, so "a\"b" gives a"b.
			if (('"' == quote) || ('\'' == quote)) {
				StringBuffer sbuff = new StringBuffer();
				parser.nextChar();
				for (;;) {
					sbuff.append(parser.advanceTo("\\" + ((char) quote)));
					if ('\\' != parser.peekChar()) {
						break;
					}
					parser.nextChar();
					int c = parser.nextChar();
					if (quote == c) {
						sbuff.append((char) c);
					} else {
						sbuff.append('\\');
						sbuff.append((char) c);
					}
				} // <for each catenated value>
				// Consumes the closing quote. At end of input this returns -1 and does nothing.
				parser.nextChar();
				val = sbuff.toString();
			} else {
				// An unquoted value runs up to the next whitespace or the end of the tag.
				val = parser.advanceTo(whitespace);
			} // </if quoted value>

			// expand the value if it wasn't enclosed in single quotes
			if ('\'' != quote) {
				// val must be expanded to avoid $ expressions appearing in
				// binding
				// for example: <set status $MSISDN's mood>
				val = expandToString(val, pairs);
			}

			// put the new definition into the table. This hides any existing
			// definition, but will once again reveal it later since we obey
			// stack discipline.
			pairs.set(key, val);

		} // <for all atributes>

	} // </Parser.parseNameValuePairs(Pairs, StringParser)>

	/**
	 * Returns the debug level, which is an integer value.
	 */
	public int debugLevel() {
		if (m_pairs == null) {
			return 0;
		}
		// debugLevel translates into an int. If not, it's no debug
		String k = m_pairs.get("debugLevel");
		try {
			// A missing value makes parseInt throw too, so both an absent and a non-numeric
			// debugLevel give 0.
			return Integer.parseInt(k);
		} catch (NumberFormatException x) {
				return 0;
		}
	}

	/**
	 * Returns true if messages of the specified level should be output.
	 * @param level the level to check
	 * @return true if messages will not get filtered
	 */
	public boolean shouldDebug(int level) {
		return debugLevel() >= level;
	}

	/** Constructor for Parser. */
	public Parser() {
		// The no-argument form passes null as the initial pairs.
		this(null);
	}

	/** Constructor for Parser. */
	public Parser(Pairs initPairs) {
	
		// create an arg table for the default (new) arguments
		m_pairs = new NestedPairs(initPairs, null);

	} // </Parser ctor>

} // </Parser>
