package netapp.servlets.admin.obj;

import java.util.Enumeration;
import java.util.Vector;

import netapp.servlets.util.ApiObject;
import netapp.servlets.util.InvalidParameterException;
import netapp.servlets.util.RequiredParameterException;
import netapp.util.Log;
import netapp.util.NetworkInterface;
import netapp.util.TrunkedNetworkInterface;
import netapp.util.Vif;

/*------------------------------------------------------------------------
Class: ifconfig
Description:
	Web API Handlers for Ethernet management
------------------------------------------------------------------------*/
public class ifconfig extends ApiObject
	{
	//Input parameters
	private static final String INTERFACE_PARAMETER="ifname";
	/**
	 * Only the exact lowercase value "true" selects the vif path; a missing parameter or any other
	 * value configures a plain interface.
	 */
	private static final String ISVIF_PARAMETER="isvif";
	/**
	 * Each request parameter named with this prefix adds one link, named by the rest of the
	 * parameter name. For example, "viflink.e0a" adds link "e0a". The parameter's value is only
	 * logged.
	 */
	private static final String LINK_PARAMETER_PREFIX="viflink.";

	//debugging constants
	private static final String DEBUG_SUBSYS="ifconfig";
   private static final String NO_INTERFACE_ERROR
      ="No interfaces specified.  You must specify at least one network interface.";


	/*-----------------------------------------
public void configureAction()
Returns: void
-----------------------------------------*/
	public void configureAction()
		{
		// Configures the address settings of an interface, first building it as a vif when isvif
		// is "true". Nothing is sent to the interface until every input has been read and checked.
		String ifname=null;
		String errorMsg=null;
		addDebugOutput();
		addInputParametersToOutput();

		//get the interface name
		try
			{
			ifname=getNonBlankParameter(INTERFACE_PARAMETER);
			}
		catch(RequiredParameterException re)
			{
			error("Missing a required parameter: "+re.getMessage());
         	return;
			}

		//set up a resultant message, blank as default
		String msg="";

		//If this is a virtual interface, configure it now
		String isvif=getParameter(ISVIF_PARAMETER);
		// The vif is set up before the address settings below, so a vif failure returns before any
		// address change is made.
		if(isvif!=null && isvif.equals("true"))
			{
			//get the xmitpolicy, a required parameter
			String xmitpolicy=null;
			try
				{
				xmitpolicy=getNonBlankParameter("xmitpolicy");
				}
			catch(RequiredParameterException re)
				{
				error("Missing a required parameter: "+re.getMessage());
         		return;
				}

			//complain if there are no interfaces included in the vif
			Vector links=getInterfaceList();
			// A vif needs at least one link, so an empty list is rejected before Vif.configure is
			// called.
			if(links.size()==0)
				{
				error(NO_INTERFACE_ERROR);
				return;
				}

			//configure the vif
			try
				{
				Log.debug(DEBUG_SUBSYS, "Configuring vif ifname="+ifname);
				// A non-null return is the error text. An exception is turned into the same kind
				// of text, so both go through the single check below.
				errorMsg=Vif.configure(ifname,links,xmitpolicy,true,false);
				}
			catch(Exception e)
				{
				errorMsg="Exception thrown: "+e.getMessage();
				Log.exception(e,"in Vif.configure");
				}

			//now complain if we get a problem
			if(errorMsg!=null)
				{
				error(errorMsg);
				return;
				}
			}

		//Present input attribute values as strings
		String addr=getParameter("addr");
		String netmask=getParameter("netmask");
		String broadcast=getParameter("broadcast");
		String mtusize=getParameter("mtusize");
		String mediatype=getParameter("mediatype");
		String flowcontrol=getParameter("flowcontrol");
		String partner=getParameter("partner");

		//Set up a new NetworkInterface object
		NetworkInterface nif = new NetworkInterface(ifname,true);
		if(nonblank(addr)) 
			{
			Log.debug(DEBUG_SUBSYS, "calling nif.setAddr with addr="+addr);
			nif.setAddr(addr);
			}
      // A null or blank address is rejected before nif.configure runs. On the vif path the vif has
      // already been configured by this point.
      if(!nonblank(addr))
         {	
			error("IP Address is a required parameter");
			return;
         }
		if(nonblank(netmask)) nif.setNetmask(netmask);
		// Broadcast is always set. An omitted value becomes "", so it is cleared rather than kept,
		// the same as partner below.
		if (broadcast == null) broadcast = "";
		nif.setBroadcast(broadcast);
		if(nonblank(mtusize)) nif.setMtusize(mtusize);
		if(nonblank(mediatype)) nif.setMediatype(mediatype);
		if(nonblank(flowcontrol)) nif.setFlowcontrol(flowcontrol);
		if(nonblank(partner)) nif.setPartner(partner);
		else nif.setPartner(""); //resets it to blank

		//Fetch and set the three checkbox flags
		try
			{
			// All three flags are read before any is applied, so one invalid checkbox value
			// returns before the object changes or anything is configured.
			boolean automedia=getCheckboxParameter("autonegotiate");
			boolean trustedHost = getCheckboxParameter("trusted");
			boolean wins=getCheckboxParameter("wins");
			nif.setAuto(automedia);
			nif.setTrusted(trustedHost);
			nif.setWins(wins);
			}
		catch(InvalidParameterException ipe)
			{
			error(ipe.getMessage());
			return;
			}

		//configure the ethernet interface
		try
			{
			// Returns null on success, otherwise the error text to show.
			errorMsg=nif.configure(true);
			}
		catch(Exception e)
			{
			errorMsg="Exception thrown: "+e.getMessage();
			Log.exception(e,"in nif.configure");
			}
		if(errorMsg!=null)
			{
			error(errorMsg);
			return;
			}

		//set the success msg
		msg+="Interface '"+ifname+"' successfully configured.\n";
		success(msg);
		}


	/*-----------------------------------------
public void configureTrunkedAction()
Returns: void
-----------------------------------------*/
	public void configureTrunkedAction()
		{
		// The trunked form applies only the media type and leaves every other setting unchanged.
		String ifname=null;
		String errorMsg=null;
		addDebugOutput();
		addInputParametersToOutput();

		//get the interface name
		try
			{
			ifname=getNonBlankParameter(INTERFACE_PARAMETER);
			}
		catch(RequiredParameterException re)
			{
			error("Missing a required parameter: "+re.getMessage());
         	return;
			}

		//set up a resultant message, blank as default
		String msg="";

		//Present input attribute values as strings
		String mediatype=getParameter("mediatype");

		//Set up a new NetworkInterface object
		TrunkedNetworkInterface nif = new TrunkedNetworkInterface(ifname,true);
		if(nonblank(mediatype)) nif.setMediatype(mediatype);

		//configure the ethernet interface
		try
			{
			errorMsg=nif.configure(true);
			}
		catch(Exception e)
			{
			errorMsg="Exception thrown: "+e.getMessage();
			Log.exception(e,"in nif.configure");
			}
		if(errorMsg!=null)
			{
			error(errorMsg);
			return;
			}

		//set the success msg
		msg+="Interface '"+ifname+"' successfully configured.\n";
		success(msg);
		}


	/*-----------------------------------------
public void controlAction()
Description: Bring an interface up, down, or reset
Returns: void
-----------------------------------------*/
	public void controlAction()
		{
		String ifname=null;
		String control=null;
		addDebugOutput();
		addInputParametersToOutput();

		//get the interface name 
		try
			{
			ifname=getNonBlankParameter(INTERFACE_PARAMETER);	
			control=getNonBlankParameter("control");	
			}
		catch(RequiredParameterException re)
			{
			error("Missing a required parameter: "+re.getMessage());
         	return;
			}

		//get the persistent flag
		String p=getParameter("persistent");
		// Changes are persistent unless the parameter is present with a value other than "true".
		// For example, "false" or "" both make the change temporary.
		boolean persistent=true;
		if(p!=null && !p.equals("true")) persistent=false;

		//set up the NetworkInterface object
		NetworkInterface nif = new NetworkInterface(ifname,true);

		//bring it up, down, or reset it 		
		String errMsg=null;
		String msg=null;
		// Control values are matched case-sensitively, and msg is set only if the call did not
		// throw.
		if(control.equals("up"))
			{
			try
				{
				errMsg=nif.doUp(persistent);
				msg="Interface "+ifname+" has been started.";
				}
			catch(Exception e)
				{
				errMsg="Exception thrown: "+e.getMessage();
				Log.exception(e,"in nif.up");
				}
			}
		else if(control.equals("down"))
			{
			try
				{
				errMsg=nif.doDown(persistent);
				msg="Interface "+ifname+" has been stopped.";
				}
			catch(Exception e)
				{
				errMsg="Exception thrown: "+e.getMessage();
				Log.exception(e,"in nif.down");
				}
			}
		else if(control.equals("reset"))
			{
			try
				{
				errMsg=nif.doReset(persistent); 
				msg="Interface "+ifname+" has been reset.";
				}
			catch(Exception e)
				{
				errMsg="Exception thrown: "+e.getMessage();
				Log.exception(e,"in nif.reset");
				}
			}
		else
			{
			String errorMessage="control value must be up, down, or reset";
			error(errorMessage);
			return;
			}

		// The up, down or reset call reports failure through its returned text, and that text wins
		// over the success message.
		if(errMsg!=null) error(errMsg);
		else success(msg);
		}


	/*-----------------------------------------
private boolean nonblank(String x)
Description:
	Scans a string to see if it has any content or not
Returns:
	boolean -- true if the param is not blank
-----------------------------------------*/
	private boolean nonblank(String x)
		{
		// A whitespace-only string counts as blank.
		if(x==null || x.trim().equals("")) return false;
		return true;
		}

	/*-----------------------------------------
private Vector getInterfaceList()
Description: returns the links to use in a vif
Returns: Vector
-----------------------------------------*/
	private Vector getInterfaceList()
		{
		// Links are added in the order the request enumerates its parameter names.
		Enumeration e=req.getParameterNames();
		Vector links=new Vector();
		while(e.hasMoreElements())
			{
			String s=(String)e.nextElement();
			if(s.startsWith(LINK_PARAMETER_PREFIX))
				{
				String l=s.substring(LINK_PARAMETER_PREFIX.length());
				String v=req.getParameter(s);
				Log.debug(DEBUG_SUBSYS,"link="+l+"  v="+v);
				links.addElement(l);
				}
			}
		return links;
		}
	}
