package netapp.cmds;

// Name of an inode variable and its symbol in ParseNodeVariable
class VarType
{
	String name;
	int val;

	/**
	 * Both values are stored as given, with no check.
	 */
	public VarType(String name, int val)
	{
		this.name = name;
		this.val = val;
	}
}
