/*
 * Tagged expression result: type tells whether l or s holds the value, and each constructor clears
 * the other field.
 */
package netapp.cmds;

class Value
{
	static int NUMBER = 1;
	static int STRING = 2;

	int type;
	String s;
	long l;

	public String toString()
    {
		if (type == NUMBER)
			return "Value(NUMBER=" + l + ")";
		else
			return "Value(STRING=" + s + ")";
	}

	public Value(String st)
    {
		type = STRING;
		s = st;
		l = 0;
	}
	public Value(long val)
    {
		type = NUMBER;
		l = val;
		s = null;
	}
}
