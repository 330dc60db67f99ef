package netapp.servlets.admin.obj;

import java.io.IOException;

import netapp.servlets.util.ApiObject;
import netapp.util.EtcRc;
import netapp.util.Registry;

/*------------------------------------------------------------------------
Class: registry
Description:
	Web API Handlers for registry management
------------------------------------------------------------------------*/
public class registry extends ApiObject
	{
	/*-----------------------------------------
public void getAction()
Description: gets a key from the registry
Returns: void
-----------------------------------------*/
	public void getAction()
		{
		addDebugOutput();
		addInputParametersToOutput();

		//see if there is no key paramater
		String key=getParameter("key");
		if(key==null)
			{
			// In this class, code "2" marks a missing parameter and code "4" a registry or I/O
			// failure.
			error("2","No key parameter");
			return;
			}

		//get the key
		try
			{
			//get the value
			String value=Registry.get(key);
			// A key with no value still succeeds, but the reply has no "value" field.
			if(value!=null) set("value",value);
			success();
			return;
			}
		catch(IOException ioe)
			{
         error("4", ioe.getMessage());
			return;
			}
		}

	/*-----------------------------------------
public void getnAction()
Description: gets several keys from the registry
Returns: void
-----------------------------------------*/
	public void getnAction()
		{
		addDebugOutput();
		addInputParametersToOutput();

		//see if there is no key paramater
		if(getParameter("key0")==null)
			{
			error("2","No key0 parameter");
			return;
			}

		//get several keys
		int i=0;
		while(true)
			{
			// Keys are read as key0, key1 and so on up to the first missing index. For example,
			// with key0, key1 and key3, key3 is never read.
			String key=getParameter("key"+Integer.toString(i));
			if(key==null) break; //finished
			//get the key
			try
				{
				//get the value
				String value=Registry.get(key);
				// A key without a value leaves a gap in the valueN fields, so each index still
				// matches its keyN.
				if(value!=null) 
					{
					set("value"+Integer.toString(i),value);
					}
				}
			catch(IOException ioe)
				{
				// The first failing key ends the whole request with an error.
				error("4", key+" : "+ioe.getMessage());
				return;
				}
			i++;
			}
		success();
		return;
		}

	/*-----------------------------------------
public void setAction()
Description: sets a key in the registry
Returns: void
-----------------------------------------*/
	public void setAction()
		{
		addDebugOutput();
		addInputParametersToOutput();

		//see if there is no key paramater
		String key=getParameter("key");
		if(key==null)
			{
			error("2","No key parameter");
			return;
			}

		//get the value parameter
		String value=getParameter("value");
		if(value==null)
			{
			error("2","No value parameter");
			return;
			}

		//set the value 
		String msg=null;
		try
			{
			//try to set the value
			msg=Registry.setAndGetWarning(key,value);
			}
		catch(IOException ioe)
			{
			error("4", ioe.getMessage());
			return;
			}
		if(msg!=null)
			{
			//display any warnings returned								
			set("message",msg);
			}
			
		success();
		return;
		}

	/*-----------------------------------------
public void deleteAction()
Description: deletes a key from the registry
Returns: void
-----------------------------------------*/
	public void deleteAction()
		{
		addDebugOutput();
		addInputParametersToOutput();

		//get the key parameter
		String key=getParameter("key");
		if(key==null)
			{
			error("2","No key parameter");
			return;
			}

		try
			{
			//delete the key
			Registry.delete(key);
			//return success
			success();
			return;
			}
		catch(IOException ioe)
			{
         error("4", ioe.getMessage());
			return;
			}
		}

	/*-----------------------------------------
public void loadAction()
Description: loads the registry
Returns: void
-----------------------------------------*/
	public void loadAction()
		{
		addDebugOutput();
		addInputParametersToOutput();
		// The password is optional here and is passed on as given, possibly null.
		String password=getParameter("password");

		//do the load
		try
			{
			Registry.load(password);
			//return success
			success();
			return;
			}
		catch(IOException ioe)
			{
         error("4", ioe.getMessage());
			return;
			}
		}

	/*-----------------------------------------
public void commitAction()
Description: commits the registry
Returns: void
-----------------------------------------*/
	public void commitAction()
		{
		addDebugOutput();
		addInputParametersToOutput();
		String password=getParameter("password");

		//do the commit
		try
			{
			Registry.commit(password);
			//return success
			success();
			return;
			}
		catch(IOException ioe)
			{
         error("4", ioe.getMessage());
			return;
			}
		}

	/*-----------------------------------------
public void walkinitAction()
Description: create a walk cookie
Returns: void
-----------------------------------------*/
	public void walkinitAction()
		{
		addDebugOutput();
		addInputParametersToOutput();

		//get the prefix parameter
		String prefix=getParameter("prefix");
		// A missing prefix is passed to walkinit as "".
		if(prefix==null) prefix="";

		//create a walk cookie  
		String cookie=Registry.walkinit(prefix);
		if(cookie==null) 
			{
         error("4", "Unable to create cookie");
			return;
			}

		//success
		set("cookie",cookie); 
		success();
		return;
		}

	/*-----------------------------------------
public void walknextAction()
Description: return next key and value
Returns: void
-----------------------------------------*/
	public void walknextAction()
		{
		String key="";
		String value="";
		addDebugOutput();
		addInputParametersToOutput();

		//get the cookie parameter
		String cookie=getParameter("cookie");
		// Cookies come from walkinitAction and are released by walkendAction.
		if(cookie==null)
			{
			error("2","No cookie parameter");
			return;
			}

		//get the repeat parameter
		String repeat=getParameter("repeat");

		//take the next walked key
		try
			{
			//get a series of keys
			if(repeat!=null)
				{
				//parse the repeat value
				int repeatValue;
				try
					{
					// A non-numeric repeat value is reported without an error code. A repeat of
					// zero or less returns success with no key fields.
					repeatValue=Integer.parseInt(repeat); 
					}
				catch(Exception e)
					{
					error("Unable to parse repeat "+ 
						"parameters - "+e.getMessage());
					return;
					}

				//get the keys
				int i;
				for(i=0;i<repeatValue;i++)
					{
					key=Registry.walknext(cookie);
					// The end of the walk is reported only by missing fields. With no key at all
					// the reply has no key0, and a shorter run has fewer keyN pairs than asked
					// for.
					if(key==null) 
						{
						//no more keys, leave i pointing at first 
						//empty slot
						if(i==0) 
							{
							success();
							return;
							}
						break;
						}
					// Each walked key's value is fetched with a separate registry read.
					value=Registry.get(key);
					String si=Integer.toString(i);
					set("key"+si,key); 
					set("value"+si,value); 
					}
				}

			//get a single key
			else
				{
				//get the next key
				key=Registry.walknext(cookie);
				// In single mode a missing "key" field marks the end of the walk.
				if(key!=null)  
					{
					//get the value
					value=Registry.get(key);
					set("key",key); 
					set("value",value); 
					}
				}

			//success
			success();
			return;
			}
		catch(IOException ioe)
			{
         error("4", ioe.getMessage());
			return;
			}
		}

	/*-----------------------------------------
public void walkendAction()
Description: destroys the walk cookie
Returns: void
-----------------------------------------*/
	public void walkendAction()
		{
		addDebugOutput();
		addInputParametersToOutput();

		//get the cookie parameter
		String cookie=getParameter("cookie");
		if(cookie==null)
			{
			error("2","No cookie parameter");
			return;
			}

		//destroy the cookie
		Registry.walkend(cookie);
		success();
		}


	/*-----------------------------------------
	public void updatercAction()
	Description: updates the /etc/rc file from the registry
	Returns: void
	-----------------------------------------*/
	public void updatercAction()
		{
		addDebugOutput();
		addInputParametersToOutput();
		try
			{
			EtcRc.updateFromRegistry();
			//return success
			success();
			return;
			}
		catch(IOException e)
			{
			// An IOException reports its message. Any other exception reports toString() and
			// prints its stack trace.
			error("4", 
				"Exception while updating registry, "+
					"msg="+e.getMessage());
			return;
			}
		catch (Exception e)
			{
			e.printStackTrace();
			error("4", 
				"Exception while updating registry, "+
					"msg="+e.toString());
		return;
			}
		}

	}
