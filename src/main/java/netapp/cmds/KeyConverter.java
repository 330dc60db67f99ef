package netapp.cmds;

// Turns a totals key (uid, gid or qtree id) into the text printed for it
class KeyConverter
{
	/**
	 * The key as plain decimal text, e.g. 1000 gives "1000".
	 */
	public String convert(long key)
	{
		return Long.toString(key);
	}
}
