package netapp.servlets.admin.obj;

import java.util.Enumeration;
import java.util.Vector;

import netapp.servlets.util.ApiObject;
import netapp.servlets.util.RequiredParameterException;
import netapp.util.Log;
import netapp.util.Vif;

/**
 * Remote API for virtual interfaces (VIFs).
 */
public class vif extends ApiObject
{
	/**
	 * the debugging subsystem to use
	 */
	private static final String DEBUG_SUBSYS = "admin";

	/**
	 * The prefix to use in parameter names for the interfaces attached
	 * to the virtual interface that is being created.
	 */
	private static final String INTERFACE_PREFIX = "ifname.";

	/**
	 * The error message to send to the user if an attempt is made
	 * to creat a virtual interface without specifying any interfaces.
	 */
	private static final String NO_INTERFACE_ERROR =
		"No interfaces specified.  You must specify at least one network " +
		"interface.";

	/**
	 * The parameter name to use for passing in a list of interfaces.
	 */
	private static final String INTERFACE_PARAMETER = "iface";

	/**
	 * Create a virtual interface.
	 */
	public void createAction()
	{
        addDebugOutput();
		addInputParametersToOutput();
		String vifname;
		String xmitpolicy;

		// Get the required parameters
		try {
			// Both parameters must be present and non-blank; otherwise the action stops before
			// touching any interface.
			vifname = getNonBlankParameter("vifname");
			xmitpolicy = getNonBlankParameter("xmitpolicy");
		}
		catch (RequiredParameterException e) {
			error("Missing a required parameter: " + e.getMessage());
			return;
		}
		Vector interfaces = getInterfaceList();

		if (interfaces.size() == 0) {
			error(NO_INTERFACE_ERROR);
			return;
		}

		// Java resolves error(error) to the method, so this local does not hide it.
		String error = null;
		try {
			boolean up = true;
			boolean wait = true;
			// A null result means success; any non-null string is the failure text sent to the
			// caller.
			error = Vif.configure(vifname, interfaces, xmitpolicy, up, wait);
		}
		catch (Exception e) {
			error = "Exception thrown: " + e.getMessage();
			Log.exception(e, "in Vif.create");
		}
        if (error != null) {
            error(error);
        }
        else {
            success("Interface '" + vifname + "' successfully created.");
        }
	}

	/**
	 * Delete a virtual interface.
	 */
	public void removeAction()
	{
        addDebugOutput();
		addInputParametersToOutput();
		String vifname;
		
		try {
			vifname = getNonBlankParameter("vifname");
		}
		catch (RequiredParameterException e) {
			error("Missing a required parameter: " + e.getMessage());
			return;
		}	
		String error = null;
		try {
			boolean wait = true;
			// As with configure, null means the interface was destroyed, and any string is the
			// error text.
			error = Vif.destroy(vifname, wait);
		}
		catch (Exception e) {
			error = "Exception thrown: " + e.getMessage();
			Log.exception(e, "in Vif.destroy");
		}
        if (error != null) {
            error(error);
        }
        else {
            success("Virtual interface '" + vifname + "' successfully " +
                    "removed.");
        }
	}

	/**
	 * Get the list of interfaces to attach to the virtual interface.
	 * There may be zero or more.
	 * @return The Vector of names, possibly empty.
 	 */
	private Vector getInterfaceList()
	{
		Enumeration e = req.getParameterNames();
		Vector interfaces = new Vector();

		while (e.hasMoreElements()) {
			String n = (String) e.nextElement();
			if (! n.startsWith(INTERFACE_PREFIX))
				continue;

			// The interface name comes from the parameter name, not its value; "ifname.e0a=x" adds
			// "e0a". The value is only logged.
			String iface = n.substring(INTERFACE_PREFIX.length());
			String v = req.getParameter(n);

			Log.debug(DEBUG_SUBSYS, "ifname=" + iface + "  v=" + v);

			// Names are added in the order the request enumerates its parameters.
			interfaces.addElement(iface);
		}
		return (interfaces);
	}
}
