package netapp.mml;

//##########################################################################
//##  Tokenizer
//##########################################################################

/**
 * Defines various parsing functions used by the parser.
 */
public class Tokenizer {

	private static final String beginComment = "<!--" ;

	private static final String endComment = "-->" ;

	/** end-of-file action */
	public static final int EOF = -10;

	/** token action */
	public static final int TEXT = -12;

	/** begin action */
	public static final int BEGTAG = -13;

	/** end action */
	public static final int ENDTAG = -14;

	/** variable expansion action */
	public static final int VARIABLE = -15;

	/** mml comment action */
	public static final int COMMENT = -16;

	/** Holds the untransformed token value */
	public String rawValue;

	/** Holds the stripped token value */
	public String strippedValue;

	/** Holds the tag name */
	public String tagName;

	/** Handle on the input file stream */
	private StringParser m_src;

	/** Handle on the macro table */
	private MacroTable m_macros;

//##########################################################################
//##
//##########################################################################

	/** Consumes and returns the next char in the stream */
	public int nextChar() {
		return m_src.nextChar();
	}

	/** Returns the next char in the stream */
	public int peekChar() {
		return m_src.peekChar();
	}

	/** Returns the text up to one of the given chars or the EOF; a backslash escapes the following char */
	public String advanceTo(String t) {
		String r = m_src.advanceTo(t);
		// A delimiter preceded by a backslash is taken literally and scanning goes on, and the
		// backslash stays in the result. For example, advanceTo("$<") on "a\$b<" gives "a\$b".
		if (r != null && r.endsWith("\\")) {
			int x = m_src.nextChar();
			if (-1 != x) {
				r = r + ((char) x) + advanceTo(t);
			}
		}
		return r;
	}

	/** Advances to end of variable reference */
	public String advanceToEndOfVariable(String t) {
		// Braces and brackets nest, so "${a{b}}" ends at the outer closing brace, which is left
		// unread.
		return m_src.advanceToWithNesting(t, "{}[]"); 
	}


	/**
	 * Returns the text from the reader in a string up to the MML comment
	 * terminator, which is consumed but not included.
	 * 
	 * @return text up to delimiter.
	 */
	private String advanceToEndOfComment() {
		String delim = endComment;
		// delimPosition is how much of "-->" has matched so far. On a mismatch, the partly matched
		// chars are written back and a shorter overlapping match is tried. For example, "a--->"
		// yields "a-".
		int delimPosition = 0;
		StringBuffer sbuff = new StringBuffer();

		for (;;) {

			// get next char
			int c = nextChar();
			if (-1 == c) {
				// An unterminated comment takes the rest of the input.
				return sbuff.toString();
			} // <if end-of-file reached>

			// compare against terminator
			if (c == delim.charAt(delimPosition)) {
				delimPosition++;
				if (delimPosition == delim.length()) {
					break;
				}
				continue;
			} // <if terminator matches>

			// does terminator match?
			if (delimPosition > 0) {

				sbuff.append(delim.charAt(0));

				int from = 1;
				while (from <= delimPosition) {

					String delimiterContenders =
						delim.substring(from, delimPosition) + ((char) c);
					if (delim.startsWith(delimiterContenders)) {
						delimPosition = delimiterContenders.length();
						break;
					} else {
						if (from < delimPosition) {
							sbuff.append(delim.charAt(from));
						} // <if more than first character consumed>
						from += 1;
					} // <if advancing to matched string>

				} // <find longest consumed matching terminator>

				if (from > delimPosition) {
					delimPosition = 0;
					sbuff.append((char) c);
				} // <if this is going nowhere>

				continue;

			} // <if stranded partial terminator to be appended>

			sbuff.append((char) c);

		} // <while no terminator and no eof>

		return sbuff.toString();

	} // </advanceToEndOfComment()> 

	/** Advances to end of variable reference */
	public String advanceToEndOfVariable() {
		return advanceToEndOfVariable("");
	}

	/**
	 * Advances to the end of a macro tag, i.e. to the first character of
	 * sym that is not enclosed in double quotes.
	 */
	public String advanceToEndOfMacro(String sym) {

		StringBuffer sbuff = new StringBuffer();
		// Only double quotes protect the end symbol. A '>' inside single quotes ends the tag.
		int quoted = 0;
		String delim = sym + "\"";

		for (;;) {

			sbuff.append(advanceTo(delim));
			switch (peekChar()) {

				case -1 :
					return sbuff.toString();

				case '"' :
					if (quoted > 0) {
						quoted = 0;
					} else {
						quoted += 1;
					}
					sbuff.append((char) nextChar());
					break;

				default :
					if (quoted > 0) {
						sbuff.append((char) nextChar());
					} else {
						return sbuff.toString();
					}
					break;

			}
		}

	}

	/**
	 * Processes the next token in the input string. Side effects properties
	 * rawValue, strippedValue, and tagName at the same time.
	 */
	public int nextToken() {
		int c;
		// These are the characters that may start another token, so plain text stops before them.
		String delim = "\\$<";

		// clear this field
		rawValue = null;

		switch (c = nextChar()) {

			case -1 :
				return EOF;

			// variable escape
			case '$' :

				// A lone "$" before '<' is emitted as text so that the tag after it is still
				// tokenized.
				if ('<' == peekChar()) {
					rawValue = "$";
					return TEXT;
				} // <if a tag may follow>

				c = nextChar();
				// Any character other than '{' after '$' makes the sequence plain text.
				if ('{' != c) {
					rawValue = "$" + ((char) c) + advanceTo("$<");
					return TEXT;
				} // <if not a variable>

				strippedValue = advanceToEndOfVariable();
				rawValue = "${" + strippedValue + "}";

				// burn up the trailing brace
				nextChar();

				return VARIABLE;

			case '<' :
				// HTML lookahead - definitely not a tag from MML
				if ('!' == peekChar()) {

					// advance char number 2
					nextChar();

					// advance char number 3
					c = nextChar();
					if ('-' != c) {
						// "<!" not followed by "--" is text. The character after "<!" is consumed
						// into it.
						rawValue = "<!" + ((char) c);
						strippedValue = rawValue;
						return TEXT;
					} // <if not a comment>

					// advance char number 4
					c = nextChar();
					if ('-' != c) {
						rawValue = "<!-" + ((char) c);
						strippedValue = rawValue;
						return TEXT;
					} // <if not a comment>

					strippedValue = advanceToEndOfComment();
					rawValue = beginComment + strippedValue + endComment ;

					// One newline right after a comment belongs to the comment, so a dropped
					// comment leaves no blank line.
					if ('\n' == peekChar()) {
						rawValue += ((char) nextChar());  
					} // </if('\n' == peekChar())>
					
					return COMMENT; // <if found end of comment>

				} // <if MML comment>

				if ('/' == peekChar()) {
					// End tags keep their leading '/' at this point. Begin tags stop at '/', so
					// "<x/>" gives the name "x".
					tagName = advanceTo(" \t\n>");
				} else {
					tagName = advanceTo(" \t\n/>");
				}

				// A '<' followed directly by whitespace, '>' or '/' is a literal character.
				if (0 == tagName.length()) {
					rawValue = "<" ;
					strippedValue = rawValue;
					return TEXT;
				} // <if literal <, not a tag>

				// test whether tag name matches macro name
				if ((tagName.startsWith("/")
					&& (!m_macros.containsKey(tagName.substring(1))))
					|| ((!tagName.startsWith("/"))
					&& (!m_macros.containsKey(tagName)))) {
					// A tag that is not a macro is emitted as "<" plus its name only. The rest of
					// the tag is scanned later as plain text.
					rawValue = "<" + tagName;
					strippedValue = rawValue;
					tagName = null;
					return TEXT;
				} // <if no macro>

				strippedValue = tagName + advanceToEndOfMacro(">");
				rawValue = "<" + strippedValue + ">";

				// Consumes the closing '>'. At end of input this returns -1 harmlessly.
				nextChar();

				if (null != strippedValue) {
					if (strippedValue.startsWith("/")) {
						// strip off leading slash
						tagName = strippedValue.substring(1);
						return ENDTAG;
					} // <if ending slash>
				} // <if not null>				
				return BEGTAG;

			case '\\' :
				c = nextChar();
				// A backslash before '\', '$' or '<' yields just that character. Before anything
				// else the backslash is kept.
				if (delim.indexOf(c) >= 0) {
					strippedValue = "" + ((char) c);
				} else {
					strippedValue = "\\" + ((char) c);
				}
				rawValue = strippedValue;
				return TEXT;

			default :
				// plain text: collect everything up to the next char
				// that may start another token.
				rawValue = ((char) c) + advanceTo(delim);
				strippedValue = rawValue;
				if (null == rawValue) {
					return EOF;
				}
				return TEXT;

		} // <switch c>

	} // </nextToken>

	/** Constructor for Tokenizer */
	public Tokenizer(String str, MacroTable table) throws IllegalArgumentException {

		m_src = new StringParser(str);

		// The table decides which tag names are macros. Lookups may load macro classes and add
		// entries.
		m_macros = table;

	} // <Tokenizer ctor>

} // </Tokenizer>
