package netapp.cmds;

import java.util.Vector;

// Recursive descent parser for expressions read from a Tokenizer
class Parser
{
	Vector stack = new Vector();

	Tokenizer toker;
	Token lookahead;

	//
	// Grammar implemented by the functions below:
	//
	//root : bool_expr
	//     ;
	//
	//bool_expr : compare_expr
	//          | compare_expr ANDORBOOLOP compare_expr
	//          ;
	//
	//compare_expr : val_expr
	//             | val_expr COMPAREBOOLOP val_expr
	//             ;
	//
	//val_expr : LPAREN bool_expr RPAREN
    //         | VARIABLE
	//         | WORD
	//         | NUMBER
	//         | WORD VALOP val_expr
	//         | VARIABLE VALOP val_expr
	//         | NUMBER VALOP val_expr
	//         ;
	//

	public ParseNode parse()
    {
		ParseNode top;

		// Root production, we use bool_expr instead of root
		peekToken();
		top = bool_expr();

		// verify we consumed the entire string
		if (lookahead.type != Token.EOF)
		{
			String rem = "";
			while (lookahead.type != Token.EOF)
			{
				Token remToken = eatToken();
				rem += remToken.value;
			}
			System.err.println("Unparsed expression remaining?  " +
				"Remaining input is: " + rem);
		}

		return top;
	}

	public ParseNode bool_expr()
    {
		ParseNode left;
		ParseNode ret;
		ParseNode right;
		Token op;

		// implement rule
		// 'bool_expr : compare_expr ANDORBOOLOP compare_expr' as:
		//
		// left = compare_expr
		// if next token is ANDORBOOLOP
		//		match it
		//		right = compare_expr
		//		return AndOrOp(left, right) with Op
		//		
		left = compare_expr();
		// A null child means a parse error was already reported, and the null passes up to the
		// caller.
		if (left == null)
			return null;
		// Only one ANDORBOOLOP is accepted per level, so a && b && c needs parentheses to parse
		// fully.
		if (lookahead.type != Token.ANDORBOOLOP)
			return left;
		op = match( Token.ANDORBOOLOP );
		right = compare_expr();
		if (right == null)
			return null;
	
		ret = new ParseNodeAndOrOp(left, op, right);
		return ret;
	}

	public ParseNode compare_expr ()
	{
		ParseNode left;
		ParseNode ret;
		ParseNode right;
		Token op;

		// implement rule
		// 'compare_expr : val_expr COMPAREBOOLOP val_expr' as:
		//
		// left = val_expr
		// if next token is COMPAREBOOLOP
		//		match it
		//		right = val_expr
		//		return CompareOp(left, right) with Op
		//		
		left = val_expr();
		if (left == null)
			return null;
		// At most one comparison is accepted per level, so a chain like a < b < c stops after the
		// first.
		if (lookahead.type != Token.COMPAREBOOLOP )
			return left;
		op = match( Token.COMPAREBOOLOP );
		right = val_expr();
		if (right == null)
			return null;
	
		ret = new ParseNodeCompareOp(left, op, right);
		return ret;

	}

	public ParseNode val_expr()
    {
		ParseNode left;
		ParseNode ret;
		ParseNode right;
		Token word;
		Token op;

		left = null;
		
		// either: LEFT_PAREN bool_expr RIGHT_PAREN
		// or: VARIABLE
		// or: WORD
		// or: NUMBER
		//	or:	WORD VALOP val_expr
		//  or: VARIABLE VALOP val_expr
		//  or:	NUMBER VALOP val_expr
		//
		if (lookahead.type == Token.LPAREN)
        {
			match( Token.LPAREN );
			left = bool_expr();
			// A missing right parenthesis is reported by match(), but the inner expression is
			// still returned.
			match( Token.RPAREN );
			return left;
		}
        else if (lookahead.type == Token.WORD)
        {
			word = match( Token.WORD );
			left = new ParseNodeWord(word);
		}
        else if (lookahead.type == Token.NUMBER)
        {
			word = match( Token.NUMBER );
			left = new ParseNodeNumber(word);
		}
		else if (lookahead.type == Token.VARIABLE)
        {
			word = match( Token.VARIABLE );	
			String t = word.value;
			// Braces are stripped here because the tokenizer keeps them in the token text; a
			// variable cut off before its } is rejected.
			if (t != null && t.startsWith("{") && t.endsWith("}"))
				t = t.substring(1, t.length() - 1);
			else
            {
				System.err.println("Bad variable string: " + t);
				return null;
			}

			left = new ParseNodeVariable(t);
		}
        else
        {
			// fell off end, what did we get?
			System.err.println("Parse error, expected word or " +
				"variable, and got: " + lookahead.value);
			return null;
		}

		// Value ops recurse on the right, so a - b - c groups as a - (b - c).
		if (lookahead.type == Token.VALOP)
        {
			op = match( Token.VALOP );
			right = val_expr();
			if (right == null)
				return null;
			ret = new ParseNodeValOp(left, op, right);
		}
		else
        {
			return left;  // nothing more to do
		}
		return ret;
	}

	// Permanently eat the lookahead token and return it,
	// then look ahead at the next one.
	Token eatToken()
    {
		Token ret = toker.eatToken();
		// The lookahead is refreshed at once so it always mirrors the tokenizer's pending token.
		lookahead = toker.peekToken();
		return ret;
	}

	// If you want to peek ahead at the lookahead
	// but not commit to eating it, use this guy
	Token peekToken()
    {
		// The first call primes the lookahead; later calls return the cached token.
		if (lookahead == null)
			lookahead = toker.peekToken();

		return lookahead;
	}

	// Use this function for a cheap way of verifying that what you
	// expected to see really is what you got.
	public Token match(int t)
    {
		Token la = lookahead;
		if (lookahead == null)
        {
			System.err.println("Parser.match: lookahead is null?");
			return null;
        }

		// On a mismatch the token is not consumed and null is returned, leaving recovery to the
		// caller.
		if (lookahead.type == t)
        {
			eatToken();
			return la;
		} 
        else 
        {
			System.err.println("Parser syntax error, didn't get " +
				"expected token: " + Token.readableType(t));
			return null;
		}
	}

	// create Parser reading tokens from the given Tokenizer
	public Parser(Tokenizer t)
    {
		toker = t;
	}
}
