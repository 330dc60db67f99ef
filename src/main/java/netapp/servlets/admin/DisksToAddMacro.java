package netapp.servlets.admin;

import java.io.IOException;
import java.io.Writer;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;
import netapp.util.Registry;

/**
 * Creates the HTML for disks to add
 */
public class DisksToAddMacro extends Macro {

	/**
	 * Upper limit on the total disk count offered in the menu.
	 */
	public static final int RAID_GROUP_DEFAULT_SIZE =  14;

	public void expand(Parser parser, NestedPairs args, Writer out)
	  throws IOException
	{
		String volume, name;
		String diskcountStr, spareDiskcountStr;
		int diskcount, spareDiskcount;
		int i;

		// which volume are we dealing with?
		//
		volume =args.getNoRecursion("volume", "vol0");

		// what should be the name of the select element?
		//
		name = args.getNoRecursion("name", "action.vols." +volume+ ".add");

		// get status, construct menu
		//
		diskcountStr = Registry.get ("status.vols." +volume+ ".diskcount");
		spareDiskcountStr = Registry.get ("status.spares.diskcount");

		// defaults
		//
		diskcount = 2;
		spareDiskcount = 0;

		// If either value is missing or not numeric, the null check below resets both counts to
		// the defaults.
		try {
		    diskcount = Integer.parseInt (diskcountStr);
		    spareDiskcount = Integer.parseInt (spareDiskcountStr);
		} catch (NullPointerException ne) {
		} catch (NumberFormatException fe) {
		    diskcountStr = null;
		    spareDiskcountStr = null;
		}

		// boundary condition;
		//
		if (diskcountStr == null || spareDiskcountStr == null) {
		    diskcount = 2;
		    spareDiskcount = 0;
		}

		i = 0;
		out.write("<SELECT NAME=\"" +name+ "\">\n");
		// the first option is always written
		do {
		    // The value is the number of disks to add, and the label is the resulting total. With
		    // diskcount 12 and 5 spares, the options are 0, 1 and 2, labelled 12, 13 and 14. With
		    // no spares only option 0 appears.
		    out.write("<OPTION VALUE=" +i+ ">" +(i + diskcount) + "\n");
		    i++;
		} while ((i+diskcount <= RAID_GROUP_DEFAULT_SIZE) && (i < spareDiskcount));
		out.write("</SELECT>\n");
	}

	public DisksToAddMacro() {
		super("DisksToAdd", true);
	}
}
