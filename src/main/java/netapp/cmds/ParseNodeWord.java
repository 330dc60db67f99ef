package netapp.cmds;

import netapp.util.InodeFile;

// extend ParseNode to implement a standalone word,
// evaluated as a string value
class ParseNodeWord extends ParseNode
{
	String _v;
	
	/**
	 * A bare word evaluates to a STRING value holding its text unchanged.
	 */
	public Value evaluate (InodeFile f)
    {
		if (DiskUsage.debug)
			DiskUsage.debugout.println ("Word, evaluate, v=" + _v);
		return new Value(_v);
	}
	
	public String token()
    {
		return _v;
	}

	/**
	 * The word text is taken from the token once, when the node is built.
	 */
	public ParseNodeWord(Token t)
    {
		_v = t.value;
	}
}
