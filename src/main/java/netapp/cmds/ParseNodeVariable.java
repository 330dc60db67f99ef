/*
 * Resolves a variable name to a numeric attribute code once, at construction. Each evaluate then
 * reads that attribute from the InodeFile and wraps it as a numeric Value. The code constants
 * drive the switch in evaluate, and the vars table maps user-facing names to them. The age
 * variables subtract a timestamp from Scanner.now, so that shared field must be set before
 * evaluation.
 */
package netapp.cmds;

import netapp.util.InodeFile;

//Extend ParseNode to implement a variable read from inode attributes
class ParseNodeVariable extends ParseNode
{
	/**
	 * Attribute codes: each one is both a case label in evaluate and a value in the vars table, so
	 * they must stay distinct.
	 */
	static final int TID = 0;
	static final int TYPE = 1;
	static final int PERM = 2;
	static final int FLAGS = 3;
	static final int NLINK = 4;
	static final int UID = 5;
	static final int GID = 6;
	static final int SIZE = 7;
	static final int BLK_CNT = 8;
	static final int GEN = 9;
	static final int ATIME = 10;
	static final int MTIME = 11;
	static final int CTIME = 12;
	static final int CRTIME = 13;
	static final int XINODE = 14;
	/**
	 * The four age codes report the seconds elapsed since the matching timestamp, not the
	 * timestamp itself.
	 */
	static final int ATIMEAGE = 15;
	static final int MTIMEAGE = 16;
	static final int CTIMEAGE = 17;
	static final int CRTIMEAGE = 18;

	/**
	 * _v keeps the name as given, which token() returns; _var holds the resolved code that
	 * evaluate switches on.
	 */
	String _v;
	int _var;

	// if adding a variable, you must do 4 things:
	//  - find a unique symbol for that var (add a constant as above)
	//  - put an initialized entry in this vars array with name and symbol
	//  - in the evaluate() function, add code to get the value based on symbol
	//  - also update doc and/or usage statements somewhere to describe var to user
	VarType[] vars = {
		new VarType( "tid", TID ),
		new VarType( "type", TYPE ),
		new VarType( "perm", PERM ),
		new VarType( "flags", FLAGS ),
		new VarType( "nlink", NLINK ),
		new VarType( "uid", UID ),
		new VarType( "gid", GID ),
		new VarType( "size", SIZE ),
		new VarType( "blkcnt", BLK_CNT),
		new VarType( "gen", GEN),
		new VarType( "atime", ATIME ),
		new VarType( "mtime", MTIME ),
		new VarType( "ctime", CTIME ),
		new VarType( "crtime", CRTIME ),
		new VarType( "xinode", XINODE ),
		new VarType( "atimeage", ATIMEAGE ),
		new VarType( "mtimeage", MTIMEAGE ),
		new VarType( "ctimeage", CTIMEAGE ),
		new VarType( "crtimeage", CRTIMEAGE )
	};

	/**
	 * Every case sets num and leaves str null, so the result is a NUMBER Value; an unrecognized
	 * code prints a warning and yields 0.
	 */
	public Value evaluate (InodeFile f)
    {
		long num = 0;
		String str = null;

		switch ( _var )
		{
			case TID:
				num = f.currentTid();
				break;
			case TYPE:
				num = f.currentType();
				break;
			case PERM:
				num = f.currentPerm();
				break;
			case FLAGS:
				num = f.currentFlags();
				break;
			case NLINK:
				num = f.currentNlink();
				break;
			case UID:
				num = f.currentUid();
				break;
			case GID:
				num = f.currentGid();
				break;
			case SIZE:
				num = f.currentSize();
				break;
			case BLK_CNT:
				num = f.currentBlkcnt();
				break;
			case GEN:
				num = f.currentGen();
				break;
			case ATIME:
				num = f.currentAtime_seconds();
				break;
			case MTIME:
				num = f.currentMtime_seconds();
				break;
			case CTIME:
				num = f.currentCtime_seconds();
				break;
			case CRTIME:
				num = f.currentCrtime_seconds();
				break;
			case XINODE:
				num = f.currentXinode();
				break;
			case ATIMEAGE:
				// Example: with Scanner.now at 1000 and an atime of 400, atimeage is 600; a
				// timestamp later than now gives a negative age.
				num = Scanner.now - f.currentAtime_seconds();
				break;
			case MTIMEAGE:
				num = Scanner.now - f.currentMtime_seconds();
				break;
			case CTIMEAGE:
				num = Scanner.now - f.currentCtime_seconds();
				break;
			case CRTIMEAGE:
				num = Scanner.now - f.currentCrtime_seconds();
				break;
			default:
				System.err.println(
				   "ParseNodeVariable got an unknown variable type? (" +
					_var + ")");
				break;
		}

		Value ret;
		if (str != null)
			ret = new Value(str);
		else
			ret = new Value(num);

		if (DiskUsage.debug)
			DiskUsage.debugout.println("     val of _var=" + _var + " returning v=" +
				ret);
		return ret;
	}

	public String token()
    {
		return _v;
	}

	/**
	 * Does a linear, case-sensitive search over vars, and i reaches vars.length only when no name
	 * matched, so an unknown name such as sizes falls back to the size attribute with a warning
	 * instead of failing.
	 */
	public ParseNodeVariable(String name)
    {
		_v = name;
		int i = 0;

		for (i = 0; i < vars.length; i++)
        {
			if (_v.equals(vars[i].name))
            {
				_var = vars[i].val;
				break;
			}
		}

		if (i >= vars.length)
        {
			System.err.println("Unknown variable {" + name + "}, assuming {size}");
			_var = SIZE;
		}
	}
}
