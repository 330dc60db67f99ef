/*
 * Arithmetic node that applies +, -, * or / to the long values of its two children, with the
 * operator fixed once in the constructor. Results follow Java long arithmetic, so they wrap around
 * on overflow and division truncates toward zero.
 */
package netapp.cmds;

import netapp.util.InodeFile;

class ParseNodeValOp extends ParseNode
{
    String _op;
    int _type;

    static final int PLUS = 1;
    static final int MINUS = 2;
    static final int STAR = 3;
    static final int SLASH = 4;

    public Value evaluate(InodeFile inode)
    {
	long result;
	long r = 0;
	long left_result,right_result;

	left_result = left.evaluate(inode).l;
	right_result = right.evaluate(inode).l;

	if(DiskUsage.debug)
	{
	    DiskUsage.debugout.println("ValOp evaluate,"+
				       " left="+left_result+
				       " op="+_op+
				       " right="+right_result
				       );
	}

	switch(_type)
	{
	case PLUS:
	    r = left_result + right_result;
	    break;
	case MINUS:
	    r = left_result - right_result;
	    break;
	case STAR:
	    r = left_result * right_result;
	    break;
	case SLASH:
	    // Integer division: 7 / 2 gives 3 and -7 / 2 gives -3; a right side of 0 throws
	    // ArithmeticException.
	    r = left_result / right_result;
	    break;
	default:
	    break;
	}

	result = r;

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

    public ParseNodeValOp(ParseNode left, Token op, ParseNode right)
    {
	this.left = left;
	this.right = right;
	this._op = op.value;
	if(op.value.equals("+"))
	{
	    _type = PLUS;
	}
	else if(op.value.equals("-"))
	{
	    _type = MINUS;
	}
	else if(op.value.equals("*"))
	{
	    _type = STAR;
	}
	else if(op.value.equals("/"))
	{
	    _type = SLASH;
	}
	else
	{
	    System.err.println("Unknown arithmetic operator ("+
			       _op+
			       ")");
	    // An unknown operator is reported and then evaluated as addition.
	    _type = PLUS;
	}
    }
}
