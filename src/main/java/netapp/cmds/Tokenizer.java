package netapp.cmds;

//Little class to eat characters from a buffer and output tokens
class Tokenizer
{
	String _buff;
	int _pos;
	int _leng;

	// look ahead type token;
	Token _peek;


	public Token peekToken()
    {
		if (_peek == null)
			_peek = nextToken();
		return _peek;
	}

	public Token eatToken()
    {
		Token ret;
		if (_peek == null)
        {
			System.err.println("Unexpected call to eatToken when _peek is null!");
			(new Throwable()).printStackTrace();
			return null;
		}
		ret = _peek;
		_peek = nextToken();
		return ret;
	}
	
	/**
	 * Scans one token starting at _pos and returns it. Multi-character operators are greedy, so
	 * "&&", "<=" or even "=<" become a single token.
	 */
	private Token nextToken()
    {
		// character sets for the operator tokens
		String andorbool = "&|";
		String comparebool = "!=<>";
		String valop = "+-*/";
		StringBuffer nt = new StringBuffer();
		int state = 0;	// initial state, in none (look for other chars)
		int noState = -1;	// i.e. no more state work to do
		int flag = Token.WORD;   // otherwise, treat it as a word

		// Once the input is used up, every call returns a fresh EOF token.
		if (_pos >= _leng)
        {
			if (DiskUsage.debug)
				DiskUsage.debugout.println("nextToken is returning EOF token\n");
			return new Token("", Token.EOF);
		}

		// State of 0 is skipping whitespace, dropping into new states
		// State of -1 is we've got the final token, it is now done
		while (state != noState && 
			_pos < _leng && 
			((state == 0) || (_pos < _leng)))
        {
			char c = _buff.charAt(_pos);

			switch( state )
            {
				case 0 : // none
					// swallow white-space
					if ( Character.isSpaceChar(c) )
                    {
						_pos++;
						continue;
					}

					// append the character, regardless
					nt.append(c);
					_pos++;

					if (c == '{')
                    {
						state = 3;
						flag = Token.VARIABLE;
						continue;
					}
					if (c == '(')
                    {
						state = noState;
						flag = Token.LPAREN;
						continue;
					}
					if (c == ')')
                    {
						state = noState;
						flag = Token.RPAREN;
						continue;
					}

					if (valop.indexOf(c) >= 0)
                    {
						state = noState;
						flag = Token.VALOP;
						continue;
					}

					if (andorbool.indexOf(c) >= 0)
                    {
						state = 2;
						flag = Token.ANDORBOOLOP;
						continue;
					}

					if (comparebool.indexOf(c) >= 0)
                    {
						state = 4;
						flag = Token.COMPAREBOOLOP;
					    continue;
					}

					if ( Character.isLetter(c) )
                    {
						// begins with letter, letters or digits follow in state 1
						flag = Token.WORD;
						state = 1;
						continue;
					}

					if ( Character.isDigit(c) )
                    {
						// begins with digit, digits to follow in state 5
						flag = Token.NUMBER;
						state = 5;
						continue;
					}

					// seems to be an error, drop in the loop and move along...
					continue;

				case 1 : // alphanum append loop
					if (Character.isLetterOrDigit(c))
                    {
						// bump position, and keep state 1 going
						nt.append(c);
						_pos++;
						continue;
					}

					// no more CHARs if we get here
					state = noState;
					// The character that ends a run is not consumed, so the next call starts on
					// it.
					continue; // match the char on the next iteration

				case 2: // and or op
					if (andorbool.indexOf(c) >= 0)
                    {
						nt.append(c);
						_pos++;
						continue;
					}
					else
                    {
						state = noState;
						continue;
					}

				case 3: // variable scan
					if (Character.isLetterOrDigit(c))
                    {
						// bump position, and keep state 3 going
						nt.append(c);
						_pos++;
						continue;
					}
					else if (c != '}')
                    {
						// no more chars that will be allowed in a variable
						state = noState;
						continue;
					}
					else
                    {
						nt.append(c);
						_pos++;

						// gobble up the closing }
						state = noState;
						continue;
					}
				case 4: // boolean compare op
					if (comparebool.indexOf(c) >= 0)
                    {
						nt.append(c);
						_pos++;
						continue;
					}

					// Check for a "!" (since it can live here or on its own)
					if (nt.toString().equals("!"))
                    {
						flag = Token.UNARYNOT;
					}

					state = noState;
					continue;

				case 5: // like case one, but for digits...		
					if (Character.isDigit(c))
                    {
						// bump position, and keep state 5 going
						nt.append(c);
						_pos++;
						continue;
					}
					// no more numbers in this token
					state = noState;
					continue;

				default:
					System.err.println("Unexpected state value in Parser!");
			}
		}

		String sret =  nt.toString();

		// Trailing whitespace produces an empty token, reported as EOF.
		if (sret.length() <= 0)
        {
			if (DiskUsage.debug)
				DiskUsage.debugout.println("nextToken is returning EOF token\n");
			return new Token("", Token.EOF);
		}

		Token ret = new Token(sret, flag);

		if (DiskUsage.debug)
			DiskUsage.debugout.println("nextToken is returning token=" + ret);
		return ret;
	}

	public Tokenizer(String s)
    {
		_buff = s;
		_pos = 0;
		_leng = _buff.length();
		_peek = null;
	}
}
