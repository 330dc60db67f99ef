/*
 * Expands a lastmodtime tag by reading the change time of the named file through waflFile,
 * wrapping it in a Date and writing it in GMT string form.
 */
package netapp.mml.macro;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import netapp.io.waflFile;
import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

/**
   Implements &lt;lastmodtime
   filename="<I>filename</I>"/&gt;
*/

public class LastmodtimeMacro extends Macro {
    public void
    expand(Parser parser, NestedPairs args, Writer os)
         throws IOException {
        String filename = args.getNoRecursion("filename");
        waflFile file = new waflFile(filename);
	long modtime = file.lastChanged();
	// The Date constructor takes milliseconds since the epoch.
	Date date = new Date(modtime);	
        os.write(date.toGMTString());
    }

    public
    LastmodtimeMacro() {
        super("lastmodtime", false);
    }
}
