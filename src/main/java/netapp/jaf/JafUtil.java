/*
 * Reads and writes string options kept in the registry under options.<name>, with on/off helpers
 * and service control expressed through the option <service>.enable. Every public method first
 * checks the name with AppSpace.isValidOptionName and signals failure by returning null or false
 * rather than throwing.
 */
package netapp.jaf;

import java.io.IOException;

import netapp.util.Registry;

public class JafUtil
{
	/**
	 * Maps the accepted true spellings to on and the false spellings, including the empty string,
	 * to off; digits compare exactly, words ignore case. Anything else, e.g. 2 or enabled, yields
	 * null.
	 */
	static String checkBooleanValue(String value, boolean printErrorMessage) 
	{
		if (value.equals("1") || value.equalsIgnoreCase("on") 
			|| value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")) {
				return "on";
		}

		if (value.equals("") || value.equals("0") || value.equalsIgnoreCase("off")
			|| value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false")) {
				return "off";
		}

		if (printErrorMessage) {
			System.err.println("Value must be TRUE (1, on, ON, yes, YES, true, TRUE)");
			System.err.println("or FALSE (0, off, OFF, no, NO, false, FALSE)");
		}
		return null;
	}
	
	public static String getOption (String optionName) 
	{
		if (!AppSpace.isValidOptionName(optionName))
			return null;
	
		String s = "options." + optionName;
		try {
		  return Registry.get(s);
		} catch (IOException e) { return null;}
	}
	
	/**
	 * Each successful set is committed at once; a failed set or commit returns false.
	 */
	public static boolean setOption (String optionName, String optionValue) 
	{
		if (!AppSpace.isValidOptionName(optionName)) 
			return false;
			
		String key = "options." + optionName;
		try {
			Registry.set(key, optionValue);
			Registry.commit();
		} catch (IOException e) { return false; }
		
		return true;
	}
	
	/**
	 * A missing, unreadable or unrecognised value all read as false, the same as off.
	 */
	public static boolean getBooleanOption (String optionName) 
	{
		String value = getOption(optionName);
		if (value == null) 
			return false;
			
		value = checkBooleanValue(value, false);
		if (value == null) 
			return false;
		if (value.equals("on")) 
			return true;
		else
			return false;
	}
	
	public static boolean setBooleanOption (String optionName, boolean value) 
	{
		return setOption(optionName, (value) ? "on" : "off");
	}
	
	/**
	 * Starting or stopping a service only flips its enable option; the result says whether that
	 * write succeeded.
	 */
	public static boolean startService (String serviceName) 
	{ 
		String opt = serviceName+".enable";
		if (!AppSpace.isValidOptionName(opt))
			return false;

		return setBooleanOption(opt, true);
	}
	
	public static boolean stopService (String serviceName) 
	{
		String opt = serviceName+".enable";
		if (!AppSpace.isValidOptionName(opt))
			return false;

		return setBooleanOption(opt, false);
	}
	
	public static boolean isServiceRunning (String serviceName) 
	{
		String opt = serviceName+".enable";
		if (!AppSpace.isValidOptionName(opt))
			return false;
			
		return getBooleanOption(opt);
	}
}
