/*
 * Expression tree node for && and ||, which treats any nonzero child value as true and returns 1
 * or 0. Both children are evaluated every time without short-circuiting, so the right side is
 * still evaluated when the left side already decides the result.
 */
package netapp.cmds;

import netapp.util.InodeFile;

class ParseNodeAndOrOp extends ParseNode
{
    String _op;
    int _type;

    static final int AND = 1;
    static final int OR = 2;

    public Value evaluate(InodeFile inode)
    {
	long result;
	boolean r = true;
	long left_result,right_result;

	left_result = left.evaluate(inode).l;
	right_result = right.evaluate(inode).l;

	if(DiskUsage.debug)
	{
	    DiskUsage.debugout.println("CompareOp evaluate,"+
				       " left="+left_result+
				       " op="+_op+
				       " right="+right_result
				       );
	}

	switch(_type)
	{
	case AND:
	    r = ((left_result != 0) && (right_result != 0));
	    break;
	case OR:
	    // OR is false only when both sides are 0; for example, left 0 and right 5 give 1.
	    r = !((left_result == 0) && (right_result == 0));
	    break;
	default:
	    break;
	}

	result = r ? 1:0;

	if(DiskUsage.debug)
	{
	    DiskUsage.debugout.println("  result="+result);
	}

	return new Value(result);
    }

    public String token()
    {
	return _op;
    }

    public ParseNodeAndOrOp(ParseNode left,Token op,ParseNode right)
    {
	this.left = left;
	this.right = right;
	this._op = op.value;
	if(op.value.equals("&&"))
	{
	    _type = AND;
	}
	else if(op.value.equals("||"))
	{
	    _type = OR;
	}
	else
	{
	    System.err.println("Unknown boolean operator ("+op+")");
	    // An unrecognized operator string is reported and then evaluates as AND.
	    _type = AND;
	}
    }
}
