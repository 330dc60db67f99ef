/*
 * Expression tree node for six comparison operators on two long child values; it yields 1 when the
 * comparison holds and 0 otherwise, so its result can feed the boolean nodes. The constructor maps
 * the token text to a type code once, and evaluate switches on that code for each inode.
 */
package netapp.cmds;

import netapp.util.InodeFile;

class ParseNodeCompareOp extends ParseNode
{
    String _op;
    int _type;

    static final int NE = 1;
    static final int EQ = 2;
    static final int GT = 3;
    static final int GE = 4;
    static final int LT = 5;
    static final int LE = 6;

    public Value evaluate(InodeFile inode)
    {
	long result;
	boolean r = true;
	long left_result,right_result;

	left_result = left.evaluate(inode).l;
	// Both sides are evaluated against the same inode before they are compared.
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
	case NE:
	    r = (left_result != right_result);
	    break;
	case EQ:
	    r = (left_result == right_result);
	    break;
	case GT:
	    // Comparisons are on signed longs, so -1 > 0 is false.
	    r = (left_result > right_result);
	    break;
	case GE:
	    r = (left_result >= right_result);
	    break;
	case LT:
	    r = (left_result < right_result);
	    break;
	case LE:
	    r = (left_result <= right_result);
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

    public ParseNodeCompareOp(ParseNode left, Token op, ParseNode right)
    {
	this.left = left;
	this.right = right;
	this._op = op.value;
	if(op.value.equals("!="))
	{
	    _type = NE;
	}
	else if(op.value.equals("=="))
	{
	    _type = EQ;
	}
	else if(op.value.equals(">"))
	{
	    _type = GT;
	}
	else if(op.value.equals(">="))
	{
	    _type = GE;
	}
	else if(op.value.equals("<"))
	{
	    _type = LT;
	}
	else if(op.value.equals("<="))
	{
	    _type = LE;
	}
	else
	{
	    System.err.println("Unknown boolean operator ("+op+")");
	    // An unknown operator is reported and then compared as EQ, so the node can still be
	    // evaluated.
	    _type = EQ;
	}
    }
}
