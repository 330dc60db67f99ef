/*
 * Writes a space-separated list of disk names read from the Registry. When both vol and raidgroup
 * are given, it reads that RAID group's single comma-separated disks value. Otherwise it walks
 * every key under the local disks prefix and takes a disk name from each key ending in ".chan". In
 * both paths, an optional omitprefix is stripped from the start of each name.
 */
package netapp.mml.macro;

import java.util.StringTokenizer;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;
import netapp.util.Registry;

/**
 * The disklist macro.
 */
public class DisklistMacro extends Macro
{
    static final String LOCAL_DISKS = "status.disks.";

    public void expand(Parser parser, NestedPairs args, java.io.Writer output)
	throws java.io.IOException
    {
	String volName = args.getNoRecursion("vol");
	String rgName = args.getNoRecursion("raidgroup");
	String omitprefix = args.getNoRecursion("omitprefix");
	String listing;

	if (volName != null && rgName != null)
	{
	    listing = Registry.get("status.vols."+volName+".raidgroup."
					+rgName+".disks");
	    if (omitprefix != null)
	    {
		StringTokenizer st = new StringTokenizer(listing, ",");
		String newList = "";
		String comma = "";

		while (st.hasMoreTokens())
		{
		    String disk = st.nextToken();
		    if (disk.startsWith(omitprefix))
		    {
			disk = disk.substring(omitprefix.length());
		    }
		    newList += comma + disk;
		    comma = ",";
		}
		listing = newList;
	    }
	    // Commas become spaces so both paths give the same space-separated form.
	    output.write(listing.replace(',', ' '));
	}
	else
	{
	    listing = "";
	    String walk = Registry.walkinit(LOCAL_DISKS);
	    String key;

	    while ((key = Registry.walknext(walk)) != null)
	    {
		// For example, status.disks.d1.chan yields d1, with 5 being the length of ".chan".
		if (key.endsWith(".chan")) {
		    // Strip the prefix and the ".chan" suffix
		    String disk = key.substring(LOCAL_DISKS.length(),
						key.length() - 5);

		    if (omitprefix != null &&
			disk.startsWith(omitprefix)) {
			disk = disk.substring(omitprefix.length());
		    }

		    if (listing.equals("")) {
			listing = disk;
		    } else {
			listing += " " + disk;
		    }
		}
	    }
	    output.write(listing);
	}
    }

    public DisklistMacro()
    {
	super("disklist", false);
    }
}
