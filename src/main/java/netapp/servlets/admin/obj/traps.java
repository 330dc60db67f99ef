package netapp.servlets.admin.obj;

import java.util.Enumeration;

import netapp.servlets.util.ApiObject;
import netapp.servlets.util.RequiredParameterException;
import netapp.util.ApiStatus;
import netapp.util.Pairs;
import netapp.util.SNMPTrap;

/**
 * A class for adding, modifying and deleting SNMP traps in the system.
 * This uses the trapname parameter and parameters with the SNMPTrapParam
 * prefix for trap parameters.  A doubled underbar in such a parameter
 * name stands for a dash.
 */
public class traps extends ApiObject
{
	/**
	 * A parameter prefix for SNMP trap parameter specifications.
	 * Basically a common prefix for the API commands.
	 */
	public static final String SNMP_TRAP_PARAMETER_PREFIX = "SNMPTrapParam";
	/**
	 * Encoding of a dash within SNMP trap parameter names.
	 */
	private final static String SNMP_TRAP_HYPHEN_ENCODING = "__";
	/**
	 * Checks to see if a param is a valid SNMP trap parameter setting
	 * The rest of the fields may potentially turn out to be invalid
	 * as the API sees fit.
	 * @param param
	 * @return boolean
	 */
	private static boolean isValidTrapParameterName(String param)
	{
		boolean is_correct = false;
		if(param == null || param.length() == 0)
		{
			return false;
		}
		// Only the prefix is checked; the bare prefix passes and decodes to an empty name.
		is_correct = param.startsWith(traps.SNMP_TRAP_PARAMETER_PREFIX);
		return is_correct;
	}
	/**
	 * Gets the valid trap parameter name from a pseudo name
	 */
	private static String getValidParameterName(String param)
	{
		if(param == null || param.length() == 0)
		{
			return null;
		}
		if(!traps.isValidTrapParameterName(param))
		{
			return null;
		}
		/*
		 * Strip the common prefix.
		 */
		String stripped_name = param.substring(traps.SNMP_TRAP_PARAMETER_PREFIX.length());
		/*
		 * Convert all doubled underline to dashes. Basically, pseudo dashes are
		 * coded with doubled underlines.
		 */
		int pos = stripped_name.indexOf(traps.SNMP_TRAP_HYPHEN_ENCODING);
		// Pairs are replaced left to right: "SNMPTrapParamvar__name" gives "var-name", "___" gives
		// "-_" and "____" gives "--".
		while(pos >= 0)
		{
			/*
			 * Replace with a dash at this position.
			 */
			String after_index = stripped_name.substring(pos + traps.SNMP_TRAP_HYPHEN_ENCODING.length());
			StringBuffer newstripped = new StringBuffer();
			newstripped.append(stripped_name.substring(0, pos)).append("-").append(after_index);
			stripped_name = newstripped.toString();
			/*
			 * Loop again, see if there are more occurrences.
			 */
			pos = stripped_name.indexOf(traps.SNMP_TRAP_HYPHEN_ENCODING);
		}
		return stripped_name;
	}
	/**
	*  Requires that SNMP parameters be encoded with the prefix. Any that
	*  aren't will get milled out.
	*/
	private Pairs getValidParameterPairs(Pairs inpairs)
	{
		/*
		 * Go thru the list if inpairs, get the key, and
		 * if it's valid, set the value in the follow outpairs.
		 */
		Enumeration enumeration = inpairs.getNames();
		Pairs cleanpairs = new Pairs();
		if(inpairs == null)
		{
			return null;
		}
		while(enumeration.hasMoreElements())
		{
			try
			{
				String name = (String) enumeration.nextElement();
				// Unprefixed names are dropped; kept names still carry the prefix, which
				// convertParameters strips.
				if(traps.isValidTrapParameterName(name))
				{
					/*
					 * Set the value for the name.
					 */
					cleanpairs.set(name, inpairs.get(name));
				}
			}
			catch(Exception error)
			{
				// A failure on one entry skips only that entry.
				continue;
			}
		}
		return cleanpairs;
	}
	/**
	 * Convert the remaining parameters into pairs to use in the rest of the program.
	 */
	private Pairs convertParameters(Pairs pairs)
	{
		/*
		 * Go thru the list if inpairs, get the key, and
		 * if it's valid, set the value in the follow outpairs.
		 */
		Enumeration enumeration = null;
		Pairs cleanpairs = new Pairs();
		if(pairs == null)
		{
			return null;
		}
		enumeration = pairs.getNames();
		while(enumeration.hasMoreElements())
		{
			try
			{
				String name = (String) enumeration.nextElement();
				String value = pairs.get(name);
				String pseudo_name = null;
				/*
				 * Get the pseudo name.
				 */
				pseudo_name = traps.getValidParameterName(name);
				// A name that fails decoding is left out of the result.
				if(pseudo_name != null)
				{
					/*
					 * Set the value for the name.
					 */
					cleanpairs.set(pseudo_name, value);
				}
			}
			catch(Exception error)
			{
				continue;
			}
		}
		return cleanpairs;
	}
	/**
	 * Retrieves the trap name from the input parameters, notably
	 * the param trapname.  This is the name to change the traps for.
	 */
	private String getTrapName()
	{
		String name = null;
		try
		{
			// A missing or blank trapname records an error and yields null.
			name = this.getNonBlankParameter("trapname");
		}
		catch(RequiredParameterException error)
		{
			this.error(new StringBuffer().append("Missing a required parameter: ").append(error.getMessage()).toString());
			return null;
		}
		return name;
	}
	/**
	 * Retrieves the desired active trap status from the input parameters,
	 * notably the param active.
	 */
	private String getActiveState()
	{
		String name = null;
		try
		{
			name = this.getNonBlankParameter("active");
		}
		catch(RequiredParameterException error)
		{
			this.error(new StringBuffer().append("Missing a required parameter: ").append(error.getMessage()).toString());
			return null;
		}
		return name;
	}
	/**
	 * Adding a trap is handled as a modification.
	 */
	public void addTrapAction()
	{
		// Shares modifyTrapAction, which calls setTrapParameters with true.
		this.modifyTrapAction();
	}
	/**
	 * Delete the trap.
	 * If the event is successfully deleted, return success.
	 * Otherwise, return failure. 
	 */
	public void deleteTrapAction()
	{
		ApiStatus status = null;
		/*
		 * Output stuff for viewing, debugging.
		 */
		this.addDebugOutput();
		this.addInputParametersToOutput();
		/*
		 * What's the trap name?
		 */
		String trap_name = this.getTrapName();
		if(trap_name == null)
		{
			// getTrapName has already recorded its own error before this status is built.
			status = new ApiStatus("4", "No Trap Name Provided");
		}
		else
		{
			status = SNMPTrap.deleteTrap(trap_name);
		}
		/*
		 * Here we determine whether or not the action was successful.
		 */
		this.handleApiResult(status, new StringBuffer().append("Trap ").append(trap_name).append(" was successfully deleted").toString());
	}
	/**
	 * Modify the trap.
	 * If the event is successfully modifies, return success.
	 * Otherwise, return failure. 
	 */
	public void modifyTrapAction()
	{
		ApiStatus status = null;
		/*
		 * Output stuff for viewing, debugging.
		 */
		this.addDebugOutput();
		this.addInputParametersToOutput();
		/*
		 * What's the trap name?
		 */
		String trap_name = this.getTrapName();
		/*
		 * What's the desired trap state?
		 */
		String active = this.getActiveState();
		if(trap_name == null)
		{
			status = new ApiStatus("4", "No Trap Name Provided");
		}
		else
		{
			/*
			 * Set the parameters for the SNMP trap name.
			 */
			status = SNMPTrap.setTrapParameters(trap_name, this.convertParameters(this.getValidParameterPairs(this.parameterPairs())), true);
			/*
			 * If an active state was given, then
			 * set the trap state for the trap.
			 */
			if(active != null)
			{
				// The state is set even when setting the parameters failed.
				ApiStatus state = SNMPTrap.setTrapState(trap_name, active);
				// Both failing joins the two messages into a new status; only the state failing
				// returns the state status; only the parameters failing keeps their status.
				if(!status.isSuccessful())
				{
					if(!state.isSuccessful())
					{
						StringBuffer message = new StringBuffer();
						message.append(status.getMessage()).append(" ").append(state.getMessage());
						status = new ApiStatus("4", message.toString());
					}
				}
				else
				{
					if(!state.isSuccessful())
					{
						status = state;
					}
				}
			}
		}
		/*
		 * Here we determine whether or not the action was successful.
		 */
		this.handleApiResult(status, new StringBuffer().append("Modifications to ").append(trap_name).append(" were successful").toString());
	}
}
