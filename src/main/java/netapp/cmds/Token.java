/*
 * Holds one lexical unit from the tokenizer, made of its matched text and an integer type code;
 * readableType turns a code into a phrase for syntax error messages.
 */
package netapp.cmds;

//Token that is a logical part of a parsed expression string
class Token
{
	// marking End Of File
	public static final int EOF = 0;

	// boolean ops
	public static final int ANDORBOOLOP = 1;
	public static final int COMPAREBOOLOP = 2;

	public static final int WORD = 3;
	public static final int LPAREN = 4;
	public static final int RPAREN = 5;
	public static final int VARIABLE = 6;
	public static final int UNARYNOT = 7;

	// value ops
	public static final int VALOP = 8;

	public static final int NUMBER = 9;

	/**
	 * value is the exact matched text, for example {size} with its braces for a variable, and an
	 * empty string for EOF.
	 */
	String value;
	int type;

	public String toString()
    {
		return "TOKEN(value=" + value + " type=" + type + ")";
	}

	/**
	 * Any code outside the declared constants maps to Unknown type; the constructor does not
	 * range-check type.
	 */
	public static String readableType(int t)
    {
		String s;

		switch (t)
        {
			case EOF:
				s = "End Of File";
				break;
			case ANDORBOOLOP:
				s = "And (&&) or Or (||) operator";
				break;
			case COMPAREBOOLOP:
				s = "Boolean comparison operator";
				break;
			case WORD:
				s = "Word";
				break;
			case LPAREN:
				s = "Left parenthesis";
				break;
			case RPAREN:
				s = "Right parenthesis";
				break;
			case VARIABLE:
				s = "Variable";
				break;
			case VALOP:
				s = "Value operator (i.e. +, -, *, /)";
				break;
			case UNARYNOT:
				s = "Not (!)";
				break;
			case NUMBER:
				s = "Number";
				break;
			default:
				s = "Unknown type";
				break;
		}
		return s;
	}

	public Token(String v, int t)
    {
		value = v;
		type = t;
	}
}
