package netapp.servlets.admin;

import java.io.IOException;
import java.io.Writer;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;
import netapp.util.Registry;

public class IfShouldShowMacro
    extends Macro
{
    // Used to weed out ELAN interfaces
    public static final int IFT_ETHER = 6;
    public static final int IFF_ELAN = 1073741824; // 0x40000000

    public static final String prefix = "status.if.";

    /**
     * This method is to determine whether this interface is an ELAN interface
     * @param name	The name of the interface
     * @returns 'true' if this interface is rec. as an ELAN interface
     */
    private static boolean isELAN(String name)
    {
	boolean retval = false;
	
	try	
	{
	    int type = Integer.valueOf(Registry.get(prefix
			    		+ name + ".type")).intValue();
	    int flags = Integer.valueOf(Registry.get(prefix
			    		+ name + ".flags")).intValue();
	    // Both masks must be fully set in their values; e.g. a type of 7 passes, since only the
	    // bits of IFT_ETHER (6) are compared.
	    if (IFT_ETHER == (type & IFT_ETHER) &&
		IFF_ELAN == (flags & IFF_ELAN))
		retval = true;
	    // ELAN interface is IFT_ETHER with IFF_ELAN flag turned on
	}
	catch (Exception e) 
	{ 
	    // A registry value that cannot be read or parsed lands here, so that interface counts as
	    // not ELAN and is shown.
	    retval = false;
	}	
	
	return retval;
    }
    
    public void expand (Parser p, NestedPairs args, Writer out)
	throws IOException
    {
	String interf = args.getNoRecursion("card");
        if (interf == null) return;
	// Writes "yes" only for a named card not starting with "lo" or "fa" and not ELAN; otherwise
	// nothing is written.
	if ( interf.startsWith("lo") || interf.startsWith("fa")
		|| isELAN(interf) )
	    return;
	out.write("yes");
    }
    
    public IfShouldShowMacro ()
    {
        super ("IfShouldShow", true);
    }
}
