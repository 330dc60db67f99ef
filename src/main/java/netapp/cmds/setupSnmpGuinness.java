/*
 * Registers the snmp package with Setup; setup and unsetup print a progress message and report
 * success.
 */
package netapp.cmds;

import netapp.util.ONTAP;

class setupSnmpGuinness extends netapp.util.Package
{
public static void
main(String args[])
{
	Setup setup = new Setup(args);
	setup.setupPackage(new setupSnmpGuinness());
}

private boolean
add(String name, String send)
{
	// add("x","y") runs "snmp traps x y" and returns true whatever systemGrab does.
	String cmd = "snmp traps " + name + " " + send;
	message(cmd);
	ONTAP.systemGrab(cmd, 2);
	return(true);
}

private boolean
delete(String name)
{
	// Runs "snmp traps <name> delete", returning true regardless of outcome.
	String cmd = "snmp traps " + name + " delete";
	ONTAP.systemGrab(cmd, 2);
	return(true);
}

public boolean
setup()
{
	message("Adding SNMP traps");
	return(true);
}

public boolean
unsetup()
{
	message("Removing SNMP traps");
	return(true);
}

public
setupSnmpGuinness()
{
	super("snmp", "5.4");
}

}
