package netapp.servlets.admin.option;

import java.io.IOException;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;
import netapp.servlets.util.ApiObject;
import netapp.util.EtcHosts;
import netapp.util.EtcRc;
import netapp.util.Registry;

/**
 * Options relating to enabling and disabling interface configurations.
 * No validation or setting of the addresses, netmasks, network match, etc., 
 * is done here.
 */
public class IfOption extends ApiOption {

    // Stored in the transaction in place of an empty value
    private static String EMPTY_STRING = "empty";

    /**
     * Each field is loaded from the transaction at construction; an empty value comes back as "",
     * and an absent one as null.
     */
    public String card;
    public String addr;
    public String netmask;
    public String mediatype;
    public String mtusize;
    public String flowcontrol;
    public String partner;
    public String wins;

    public IfOption(ApiObject m,String name, Validator validator) {
	super(m, name, validator);
	// Load the interface values from the transaction.
	card = fetchValue(".card");
	addr = fetchValue(".addr");
	netmask = fetchValue(".netmask");
	mediatype = fetchValue(".mediatype");
	mtusize = fetchValue(".mtusize");
	flowcontrol = fetchValue(".flowcontrol");
	partner = fetchValue(".partner");
	wins = fetchValue(".wins");
    }

    /**
     * Empty and null are both stored as the marker, and fetchValue maps the marker back to "".
     */
    private void storeValue(String suffix, String value) {
	String nvalue = value;
        if (nvalue == null || nvalue.length() == 0) {
	    nvalue = EMPTY_STRING;
        }
        m_apiObject.transaction.set(m_paramName+suffix, nvalue);
    }

    private String fetchValue(String suffix) {
	String value = m_apiObject.getTransactionParameter(m_paramName+suffix);
	if (value != null && value.equals(EMPTY_STRING)) {
	    value = "";
	}
	return value;
    }

    /**
     * The request counts as present only through its ".addr" parameter; the other fields alone do
     * not count.
     */
    public boolean isPresent() {
	if (m_paramName == null)
	    return false;
        if (m_apiObject.getParameter(m_paramName+".addr") != null)
	    return true;
	return false;
    }

    /**
     * True if the transaction holds an address for this interface.
     */

    public boolean isPresentInTransaction() {
	if (m_paramName == null)
	    return false;
	if (addr != null)
	    return true;
	return false;
    }

    /**
     * Considered changed whenever present in the request or the transaction.
     */
    public boolean isChanged() {

        if (!isPresent() && !isPresentInTransaction())
            return false;

	return true;
    }
        
    /**
     * Stores all interface values in the transaction once they are valid.
     */

    public void store() {
	
        // Stores nothing unless the request has an address, even if the transaction already holds
        // the interface.
        if (!isPresent())
            return;

	if (m_apiObject.transaction == null) {
	    return; 
        }

        // We have all of the info, so verify. If in error, stop.
        if (!isValid()) {
            m_apiObject.error(getMessage());
            return;
        }

	// Already verified
        storeValue(".card", card);
        storeValue(".addr", addr);
        storeValue(".netmask", netmask);
        storeValue(".mediatype", mediatype);
        storeValue(".mtusize", mtusize);
        storeValue(".flowcontrol", flowcontrol);
        storeValue(".partner", partner);
        storeValue(".wins", wins);

        // and there may be a message to carry back to the form
        // that consumed the new values
        if (m_message != null)
            m_apiObject.message(m_message);
    }

    public String newValue() {
	// No single value for an interface.
        return "";
    }

    public void log() {
	if (addr == null || addr.length() == 0) {
	    log("Disabling interface card " + card + ".");
	} else {
	    log("Setting interface card " + card + " to address " + addr + ".");
	}
    }

    /**
     * An empty address writes "ifconfig <card> down" and leaves /etc/hosts alone.
     */
    public boolean set() {

	// First rebuild the ifconfig line.

	StringBuffer ifline = new StringBuffer();
	boolean removable = false;
	ifline.append("ifconfig " + card);
	if (addr == null || addr.length() == 0) {
	    ifline.append(" down");
	    removable = true;
	} else {
	    // The address itself is not on the ifconfig line; the interface takes "<hostname>-<card>",
	    // resolved through /etc/hosts.
	    ifline.append(" `hostname`-" + card);
	    if (netmask != null && netmask.length() > 0)
	        ifline.append(" netmask " + netmask);
	    if (mediatype != null && mediatype.length() > 0)
	        ifline.append(" mediatype " + mediatype);
	    if (mtusize != null && mtusize.length() > 0)
	        ifline.append(" mtusize " + mtusize);
	    if (flowcontrol != null && flowcontrol.length() > 0)
	        ifline.append(" flowcontrol " + flowcontrol);
	    if (partner != null && partner.length() > 0)
	        ifline.append(" partner " + partner);
	    // Only "on" or "off" add a wins flag; any other value leaves it out.
	    if (wins != null) {
		if ("on".equals(wins)) {
		    ifline.append(" wins");
		} else if ("off".equals(wins)) {
		    ifline.append(" -wins");
		}
	    }
	}
	try {
	    EtcRc.setLine(ifline.toString(),
		"ifconfig "+card, "hostname ifconfig", "", 
		false,
		true);
	} catch (IOException e) {
	    setMessage("Failed to write ifconfig line to /etc/rc.");
	    return false;
        }

	// Now update the hosts file.

	try {
	    // A hostname pending in the same transaction takes priority over the stored one.
	    String current_hostname = m_apiObject.getTransactionParameter("options.system.hostname");
	    if (current_hostname == null) {
		current_hostname = Registry.get("options.system.hostname");
            }

	    // A names ending in "1" also get the bare hostname as an alias on the same address.
	    if (current_hostname != null && !removable) {
		// Now really update the hosts entry
	        EtcHosts.setHostAddr(
		    addr,
		    current_hostname + "-" + card,
		    m_paramName.endsWith("1")?current_hostname:null,
		    null);
	    }
	} catch (IOException e) {
	    setMessage("Failed to write " + addr 
		+ " entry to /etc/hosts.");
	    return false;
 	}
       	return true;
    }
}
