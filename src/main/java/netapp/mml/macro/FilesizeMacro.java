package netapp.mml.macro;

import netapp.io.waflFile;
import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

public class FilesizeMacro extends Macro
{
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    //	M E M B E R	F U N C T I O N S
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    public void expand(Parser parser, NestedPairs args, java.io.Writer output)
	throws java.io.IOException
    {
	String filename = args.getNoRecursion("filename");
	String units = args.getNoRecursion("units");
	// A constructor never returns null, so the "No such file." branch is never taken.
	waflFile f = new waflFile(filename);

	if (f != null)
	{
	    long size;
	    if (units != null)
	    {
		// Units match case-sensitively and only K, M or G; anything else gives the raw byte count.
		if (units.equals("K"))
		{
		    // Integer division rounds down, e.g. 1536 bytes becomes 1 K.
		    size = f.size() / 1024;
		}
		else if (units.equals("M"))
		{
		    // Dividing in steps rounds down at each step, which gives the same result as one
		    // division.
		    size = f.size() / 1024 / 1024;
		}
		else if (units.equals("G"))
		{
		    size = f.size() / 1024 / 1024 / 1024;
		}
		else
		{
		    size = f.size();
		}
	    }
	    else
	    {
		size = f.size();
	    }

	    output.write(Long.toString(size));
	}
	else
	{
	    output.write("No such file.");
	}
    }

    ////////////////////////////////////////////////////////////////////////////
    // C O N S T R U C T O R S
    ////////////////////////////////////////////////////////////////////////////

    public FilesizeMacro()
    {
	super("filesize", false /* Expand contents */);
    }
}
