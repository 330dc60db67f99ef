/*
 * Leaf node holding a constant that is parsed once from the token text; evaluate ignores the inode
 * and returns that constant.
 */
package netapp.cmds;

import netapp.util.InodeFile;

class ParseNodeNumber extends ParseNode
{
    long _v;

    public Value evaluate(InodeFile inode)
    {
	if(DiskUsage.debug)
	{
	    DiskUsage.debugout.println("Word, evaluate, v="+_v);
	}
	return new Value(_v);
    }

    public String token()
    {
	return Long.toString(_v);
    }

    public ParseNodeNumber(Token value)
    {
	try {
	    _v = Long.parseLong(value.value);
	} catch(Exception ex) {
	    System.err.println("Unable to parse number ("+
			       value.value+"), 0 assumed");
	    _v = 0;
	}
    }
}
