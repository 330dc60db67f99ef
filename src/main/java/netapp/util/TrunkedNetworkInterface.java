package netapp.util;

import java.io.IOException;

/**
 Object representing all presently implemented aspects of a trunked network interface 
*/
public class TrunkedNetworkInterface extends NetworkInterface {
    /**
     * Fill invocant's object variables with values from persistent attributes, only if they
	 * are null (intended for use if "wrfile" or object constructor options (not implemented in this class)
	 * have run first).
	 */
	void fillFromPersistent() {
		// Only fields still null are filled, so any value set before this call is kept over the
		// persisted one.
		Log.debug("ifconfig", "fillFromPersistent called");
		if (m_mediatype==null) m_mediatype = getPersistentValue("mediatype");
	}

    /**
	 * Synthesize a line which if executed would configure the interface
	 * @return the command to run, excluding beginning and trailing "
	 */
	public String commandToConfigure() throws java.io.IOException {
		Log.debug("ifconfig", new StringBuffer().append(
				"commandToConfigure, mediatype=").append(m_mediatype).toString());
		// A null interface name would give the line "ifconfig null ..."; fail before building it.
		if (m_iface == null)
			throw new java.io.IOException("Value of iface null!?");
		
		// The line carries the mediatype as returned by getRealMediatype, not the raw m_mediatype
		// field.
		String mediatype = getRealMediatype(m_mediatype);
		String retval1 = new StringBuffer().append("ifconfig ").append(m_iface).append(
						" mediatype ").append(mediatype).toString();

		Log.debug("ifconfig", new StringBuffer().append(
				"TrunkedNetworkInterface, commandToConfigure=").append(retval1).toString());
		return retval1;
	}

	/**
     * Make interface persistent: stores the mediatype attribute and updates the
     * ifconfig line in /etc/rc.
     * @return null on success, otherwise an error message
     */
	public String makePersistent() {
		Log.debug("ifconfig", "NetworkInterface.makePersistent start");
		
		String cmd;

		try { // Set persistent attributes
			// The attribute is persisted before /etc/rc is touched. If this fails, /etc/rc is left
			// unchanged; if a later step fails, the persisted attribute stays.
			persistValue(m_iface, "mediatype", m_mediatype);		
		} catch (java.io.IOException e) {
			return new StringBuffer().append(
					"Error while making attributes persistent: ").append(
					e.getMessage()).toString();
		}

		Log.debug("ifconfig", "Updating /etc/rc");

		try {
			// The line is built only after the attribute was persisted.
			cmd = commandToConfigure();
		} catch (java.io.IOException e) {
			return new StringBuffer().append("Error while constructing command: ")
					.append(e.getMessage()).toString();
		}

		Log.debug("ifconfig", new StringBuffer().append(
				"Updating /etc/rc, line=").append(cmd).toString());
		try {
			EtcRc.setIfconfigLine(true, m_iface, cmd);
		} catch (Exception e) {
			return new StringBuffer().append("Error while updating /etc/rc: ")
					.append(e.getMessage()).toString();
		}

		return null;
	}

	/**
	 * Create NetworkInterface Object
	 * @param iface interface name 
	 * @see makePersistent
	 **/
	public TrunkedNetworkInterface(String iface) {
		super(iface);
	}

	/**
	 * Create NetworkInterface Object
	 * @param iface interface name  
     * @param useWrfile whether to invoke <I>fillFromPersistent</I> internal method, which reads in settings 
     * from "wrfile" if they are not explicitly set by arguments.
	 * @see makePersistent
	 **/
	public TrunkedNetworkInterface(String iface, boolean useWrfile) {
		// Create object from saved /etc/rc settings

		super(iface);
		
    // Runs after super(iface), so it fills only the fields the superclass constructor left null.
    if (useWrfile) fillFromPersistent();
	}

}
