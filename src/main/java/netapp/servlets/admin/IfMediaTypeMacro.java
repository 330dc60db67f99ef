/*
 * Macro "IfMediaType" that writes HTML for a network card's media type from Registry values. In
 * "readable" mode it writes only a label for the status media type. Otherwise it reads the card's
 * allowed-media bitmask and writes one of three things: "Not applicable" for an empty mask, a
 * fixed auto-negotiate label when the self-config bit is set, or a SELECT menu. The menu has one
 * option per allowed bit, and the current setting is preselected. The current value comes from
 * options, falling back to autonegotiate status or status mediatype, with any "-up" or "-down"
 * suffix removed.
 */
package netapp.servlets.admin;

import java.io.IOException;
import java.io.Writer;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;
import netapp.util.Registry;

/**
 * Creates the HTML for media type
 */
public class IfMediaTypeMacro extends Macro {

	// Bit positions in the media mask
	//
	public static final int IFF_ETHER_THIN = 0;
	public static final int IFF_ETHER_THICK = 1;
	public static final int IFF_ETHER_TP = 2;
	public static final int IFF_ETHER_100TX = 3;
	public static final int IFF_ETHER_100TX_FD = 4;
	public static final int IFF_ETHER_TP_FD = 5;
	public static final int IFF_EXTLOOP_100TX = 6;
	public static final int IFF_ETHER_ANEN = 7;
	/**
	 * Bit 8 is 0x100, which the code also tests directly to label auto-negotiation as 1000 Mbit.
	 */
	public static final int IFF_ETHER_1000FX = 8;
	public static final int IFF_ETHER_SELF_CONFIG = 10;

	/**
	 * If mask indicates bit = TRUE, add value to menu and 
	 * mark as selected if it's the current value.
	 */
	private void writeMaybe(Writer out, String current,
				int mask, int bit, String value)
	  throws IOException
	{
		// For example, bit 2 tests 0x4.
		if ((mask & (1 << bit)) != 0) {
		    out.write("<OPTION ");
		    // Compared before the auto value is rewritten, so a current value of "auto" still
		    // selects that option.
		    if (current.equals(value)) {
			out.write(" SELECTED=1 ");
		    }
		    if (value.equals("auto") && (mask & 0x100) != 0) {
			// With bit 8 set, the auto option submits "auto-1000fx" and shows "1000 Mbit
			// Auto-negotiate".
			value = "auto-1000fx";
		    }
		    out.write(" VALUE=\"" + value +"\">"+ readableOf(value));
		    out.write("\n");
		}
	}

	public void expand(Parser parser, NestedPairs args, Writer out)
	  throws IOException
	{
		String action;
		String mediatypeName;
		String cardName;
		int mask = 0;
		String current;
		String value;

		// default: actually generate menu, not just one text token
		//
		action = args.getNoRecursion("generate", "select");

		// which interface are we dealing with?  Defaults to e0.
		cardName = args.getNoRecursion("card", "e0");

		// Readable mode ignores the mask and the options; a missing status prints "null".
		if (action.equals("readable")) {
		    current = Registry.get ("status.if." +cardName+ ".mediatype");
		    out.write( readableOf(current) + "\n");
		    return;
		}

		// what is the caller expecting?  Defaults to "if1.mediatype"
		//
		mediatypeName = args.getNoRecursion("name", "if1.mediatype");

		// read allowed mask from registry
		//
		value = Registry.get ("status.if." +cardName+ ".mediamask");
		try {
		    // The value is decimal, e.g. "132" sets bits 2 and 7; an absent or non-numeric value
		    // leaves the mask at 0.
		    mask = Integer.parseInt (value);
		} catch (NullPointerException ne) {
		    // fall through with mask=0
		} catch (NumberFormatException fe) {
		    mask = 0;
		}

		if (mask == 0) {  // empty mask
		    out.write("<CENTER>Not applicable</CENTER>\n");
		    return;
		}

		// read default mediatype from the Filer.
		//
		current = Registry.get ("options.if." +cardName+ ".mediatype");
		// Any auto variant is normalized to "auto" so that writeMaybe can match it.
		if (current != null && current.startsWith("auto")) {
		    current = "auto";
		}

		if (current == null || current.equals("")) {
		    value = Registry.get ("status.if." +cardName+ ".autonegotiate");
		    if (value != null && value.equals("on")) {
			current = "auto";
		    } else {
			current = Registry.get ("status.if." +cardName+ ".mediatype");
		    }
		}

		// Thrown before the self-config check, so a missing value fails even when only the fixed
		// label would be written.
		if (current == null) {
		    throw new IOException("No mediatype value for card=" +cardName);
		}

		// Remove -up or -down if present
		if (current.endsWith("-up")) {
		    // For example, "100tx-fd-up" becomes "100tx-fd".
		    current = current.substring(0, current.lastIndexOf("-up"));
		}
		if (current.endsWith("-down")) {
		    current = current.substring(0, current.lastIndexOf("-down"));
		}

		// Bit 10 (0x400) replaces the menu with a fixed label; bit 8 chooses the 1000 Mbit
		// wording.
		if ((mask & (1 << IFF_ETHER_SELF_CONFIG)) != 0) {
		    if ((mask & 0x100) != 0) {
			out.write("<CENTER>1000 Mbit Auto-negotiate</CENTER>\n");
		    } else {
			out.write("<CENTER>Auto-negotiate</CENTER>\n");
		    }
		    return;
		}

		out.write("<SELECT NAME=\"" +mediatypeName+ "\">\n");
		// This empty-valued entry is first, so the browser shows it when no option is marked
		// SELECTED.
		out.write("<OPTION VALUE=\"\">Choose one ...\n");

		// Options are written in this fixed order, not in bit order, and bit 6 never yields an
		// option.
		writeMaybe(out, current, mask, IFF_ETHER_THIN, "thin");
		writeMaybe(out, current, mask, IFF_ETHER_THICK, "thick");
		writeMaybe(out, current, mask, IFF_ETHER_TP, "tp");
		writeMaybe(out, current, mask, IFF_ETHER_TP_FD, "tp-fd");
		writeMaybe(out, current, mask, IFF_ETHER_100TX, "100tx");
		writeMaybe(out, current, mask, IFF_ETHER_100TX_FD, "100tx-fd");
		writeMaybe(out, current, mask, IFF_ETHER_1000FX, "1000fx");
		writeMaybe(out, current, mask, IFF_ETHER_ANEN, "auto");

		out.write("</SELECT>\n");
	}


	/**
	 * Unlisted codes are returned as they are, and the empty string becomes "unknown".
	 */
	private String readableOf (String mt) {
	    if (mt == null)
		return "null";
	    if (mt.equals("thin"))
		return "10 Mbit Thin";
	    if (mt.equals("thick"))
		return "10 Mbit Thick";
	    if (mt.equals("tp"))
		return "10 Mbit Twisted Pair";
	    if (mt.equals("tp-fd"))
		return "10 Mbit Full Duplex";
	    if (mt.equals("100tx"))
		return "100 Mbit Half Duplex";
	    if (mt.equals("100tx-fd"))
		return "100 Mbit Full Duplex";
	    if (mt.equals("auto"))
		return "10/100 Mbit Auto-negotiate";
	    if (mt.equals("1000fx"))
		return "1000 Mbit";
	    if (mt.equals("auto-1000fx"))
		return "1000 Mbit Auto-negotiate";
	    if (mt.equals("OC3-MM-SC"))
		return "OC3 Multi-mode SC";
	    if (mt.equals(""))
		return "unknown";
	    return mt;
	}

	public IfMediaTypeMacro() {
		super("IfMediaType", true);
	}
}
