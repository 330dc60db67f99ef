/*
 * Writes the entry names of the directory given by dirname, joined by single spaces.
 */
package netapp.mml.macro;

import java.io.File;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

/**
 * The dirlist macro.
 */
public class DirlistMacro extends Macro
{
    public void expand(Parser parser, NestedPairs args, java.io.Writer output)
	throws java.io.IOException
    {
	String dirName = args.getNoRecursion("dirname");
	String listing = "";

	// File.list returns null for a non-directory or an I/O error, and the loop guard then leaves
	// the output empty.
	String names[] = (new File(dirName)).list();

	for (int i = 0; names != null && i < names.length; i++)
	{
	    String name = names[i];

	    if (listing.equals(""))
	    {
		listing = name;
	    }
	    else
	    {
		listing += " " + name;
	    }
	}

	output.write(listing);
    }

    public DirlistMacro()
    {
	super("dirlist", false);
    }
}
