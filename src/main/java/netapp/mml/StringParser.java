package netapp.mml;

import java.io.Reader;

//###################
//##  StringParser
//###################

/**
 * A <code>StringParser</code> provides simple lexical scanning over a
 * character buffer, returning the text up to given delimiter characters.
 * <p>
 * 
 * @see Parser
 *  
 */
public class StringParser {

	/** the string being input */
	private char m_str[];

	/** the length of the string, cached here */
	private int m_len;

	/** the index of the next character to read. */
	private int m_idx;

	//########################
	//##
	//##  Utility methods
	//##
	//########################

	/** Initializes stream */
	private void init(char[] s, int n) {
		m_str = s;
		m_len = n;
		m_idx = 0;
	}

	/** Returns the previous character processed */
	public int prevChar() {
		// Returns -1 before anything has been consumed.
		if (m_idx > 0 && m_len > 0) {
			return m_str[m_idx - 1];
		}
		return -1;
	}

	/** Consumes and returns the next character */
	public int nextChar() {
		// At end of input this returns -1 and the position stays put, so repeated calls keep
		// returning -1.
		if (m_idx < 0 || m_idx >= m_len) {
			return -1;
		}
		m_idx += 1;
		return m_str[m_idx - 1];
	} // </StringParser.nextChar()>

	/** Returns the next character in the stream */
	public int peekChar() {
		if (m_idx < 0 || m_idx >= m_len) {
			return -1;
		}
		return m_str[m_idx];
	} // </StringParser.peekChar()>

	/** Returns index of specified char between [idx, end) */
	private static int indexOf(char c, char[] s, int idx, int end) {
		for (int i = idx;; i++) {
			// Returns end when the char is not found, so callers test the result against the end
			// index.
			if (i >= end) return i;
			if (c == s[i]) return i;
		}
	}

	/** Returns index of any of the specified chars between [idx, end) */
	private static int indexOf(char[] c, char[] s, int idx, int end) {
		for (int i = idx;; i++) {
			if (i >= end) return i;
			for(int j=0; j<c.length; j++) {
				if (c[j] == s[i]) return i;
			}
		}
	}

	/** Returns index of any of the chars */
	private int indexOf(char[] c) {
		return indexOf(c, m_str, m_idx, m_len);
	}
	
	/** Advances tokenizer to first occurence of any of the characters in the specified
	 *  character array */
	private String advanceTo(char[] c) {

		int b = m_idx;
		// An empty delimiter set consumes the rest of the input. For example, advanceTo("=") on
		// "ab=cd" returns "ab" and leaves the '=' unread.
		m_idx = ((0 == c.length)) ? m_len : indexOf(c);
		return new String(m_str, b, m_idx - b);

	}

	/** Advances tokenizer to first occurence of any of the characters in the specified
	 *  character array */
	public String advanceTo(String s) {
		return advanceTo(s.toCharArray());
	}


	/** Advances tokenizer to first occurence of any of the terminatingChars. Recognizes nested
	 * delimiters. The term "well-nested-string" is the key concept. Such is defined as one in which 
	 * delimiters occur with no crossing. Ex:  [], ([]) and []{()} are well nested, but ([)] is not well nested.
	 * The delimiters come in pairs: each opening delimiter is followed by its closing one.
	 */
	private String advanceToWithNesting(char[] terminatingCharsArray, char[] nestingDelimitersCharArray) {

		int b = m_idx;
		// Nesting delimiters come in open/close pairs: an even index opens and the next odd index
		// closes. There is one depth counter per pair, so crossings like "([)]" are not detected.
		int[] cnt = new int[nestingDelimitersCharArray.length/2];
		
		for(;;) {
			// advance to terminator or nesting seed
			m_idx = indexOf(terminatingCharsArray) ;
			// terminator or nesting seed found?
			if (m_idx==m_len) {
			    // end of string
			    break ;
			}
			// Which kind of nesting seed was found, if any
			int indx = indexOf(m_str[m_idx], nestingDelimitersCharArray, 0, nestingDelimitersCharArray.length) ;
			// The terminating set also holds the nesting delimiters, so every stop is either a
			// delimiter or a real terminator.
			if (nestingDelimitersCharArray.length==indx) {
				// did not find a nesting delimiter, but found a terminator;
				// check whether we are inside a nested string
				int ndex ; boolean nested = false;
				for(ndex=0; ndex<cnt.length; ndex++) {
					if (0!=cnt[ndex]) {
						nested = true ;
						break ;
					}
				}
				// if nested, then terminator is contained within nesting delimeter
				if (nested) {
					// advance beyond terminator
					m_idx += 1 ;
					continue ;
				}
				// terminator found outside any nesting
    		    break ;
			} else if (0==(indx%2)) {
			    // open nested string
			    cnt[indx/2] += 1 ;
			    // recall that we're looking for terminator.					    				    
			    m_idx += 1 ;
			    continue ;
			} else {
			    // close nested string
			    if (0==cnt[indx/2]) {
			        // An unmatched closing delimiter ends the scan before it. For example, with
			        // "{}[]" on "a{b}c}d" the result is "a{b}c".
			        break ;
			    }
			    cnt[indx/2] -= 1 ;
			    // recall we're looking for terminator.					    
			    m_idx += 1 ;
			    continue ;
			}
		} //</for terminatingCharsArray>

		return new String(m_str, b, m_idx - b);

	}

	/** Advances tokenizer to first occurence of any of the terminatingChars, skipping nested strings.
	 * The delimiters come in pairs: each opening delimiter is followed by its closing one.
	 */
	public String advanceToWithNesting(String terminatingChars, String nestingDelimeters) {
		// The nesting delimiters are appended to the terminators so the scan stops at each of them
		// and can count depth.
		return advanceToWithNesting(
			(terminatingChars+nestingDelimeters).toCharArray(),  nestingDelimeters.toCharArray());
	}

	/** Constructs a parser over a string */
	public StringParser(String str) {

		// STREAM INPUT
		init(str.toCharArray(), str.length());

	} // </StringParser ctor>

	/** Constructs a parser over all text read from a reader */
	public StringParser(java.io.Reader rdr) {
		StringBuffer sbuff = new StringBuffer();
		int defaultCharArrayInitSize = 1024 ;
		char buf[] = new char[defaultCharArrayInitSize];
		int n;

		// GET THE STUFF
		try {
			while ((n = rdr.read(buf, 0, buf.length)) > 0) {
				sbuff.append(buf, 0, n);
			} // <while inputReader has data>
		} catch (Exception e) {
			// rest of buffer will be empty.
		}

		// The buffer is replaced only when the text is longer than 1024 chars. A read error keeps
		// what was read before it.
		if (defaultCharArrayInitSize < sbuff.length()) {
			buf = new char[sbuff.length()]; 
		}
		
		// STREAM INPUT
		if (0 == sbuff.length()) {
			init(buf, 0);
		} else {
			sbuff.getChars(0, sbuff.length(), buf, 0);
			init(buf, sbuff.length());
		}

	} // </StringParser ctor>

} // </StringParser>
