/*
 * Logical negation node that evaluates only its left child, returning 1 when that value is 0 and 0
 * for any other value; for example, 7 gives 0.
 */
package netapp.cmds;

import netapp.util.InodeFile;

class ParseNodeNotOp extends ParseNode
{
    public Value evaluate(InodeFile inode)
    {
	long result;
	long init_result;

	init_result = left.evaluate(inode).l;

	if(DiskUsage.debug)
	{
	    DiskUsage.debugout.println("BoolNotOp evaluate,"+
				       " left="+init_result
				       );
	}

	result = (init_result != 0) ? 0:1;

	if(DiskUsage.debug)
	{
	    DiskUsage.debugout.println("  result="+result);
	}

	return new Value(result);
    }

    public String token()
    {
	return "!";
    }

    public ParseNodeNotOp(ParseNode left)
    {
	this.left = left;
    }
}
