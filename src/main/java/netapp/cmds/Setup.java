package netapp.cmds;

import java.util.Enumeration;
import java.util.Vector;

/**
**  Invokes some number of NetApp Setup objects (extensions of Package) in
**  order to set them up or un-set them up.
**
****************************************************************************/

public class Setup
{
	private boolean m_force = false;
	private boolean m_unsetup = false;
	private boolean m_verbose = false;

	/**
	**  Given that we've got a specific Package to handle for this Setup run
	**  ask the Package what its situation is and, depending on our select
	**  purpose, either un/setup it.
	**
	**  @param pkg Package object that's a candidate for un/setup
	**
	**  @returns true if everything went according to plan, false o.w.
	*/
	public boolean setupPackage(netapp.util.Package pkg)
	{

		boolean result = false;

		pkg.setVerbose(m_verbose);

		if (m_unsetup)
		{
			if (pkg.canBeUnSetup())
			{
				result = pkg.unsetup();
				if (result)
				{
					pkg.recordSetupComplete("off");
				}
			}
			else
			{
				// Packages that cannot be set up or torn down count as success, so they never fail
				// the run.
				result = true;	// package could not be unsetup
			}
		}
		else if (pkg.canBeSetup())
		{
			// -force runs setup even when the package reports that it needs none.
			if (m_force || pkg.needsToBeSetup())
			{
				result = pkg.setup();
				if (result)
				{
					pkg.recordSetupComplete("on");
				}
			}
			else
			{
				result = true;  // Package needed no setup, returns true
			}
		}
		else
		{
			result = true;	// package could not be setup
		}

		return result;

	}

	/**
	**  Runs setupPackage for each package in the provided vector.  Returns
	**  false if any of the packages fail to either unsetup or setup.
	*/
	public boolean setupPackages(Vector pkgs)
	{

		Enumeration pkgEnum = pkgs.elements();
		boolean result = true;

		while (pkgEnum.hasMoreElements())
		{
			netapp.util.Package thisPkg =
				(netapp.util.Package)(pkgEnum.nextElement());

			// All packages are tried even after one fails; a single failure only makes the overall
			// result false.
			if (!(setupPackage(thisPkg)))
			{
				result = false;
			}
		}

		return result;

	}

	/**
	**  Command line entry point for Setup objects
	**
	**  @param argv command line invocation arguments
	*/
	public static void main(String[] argv)
	{
		Setup setupObj = new Setup(argv);
		Vector pkgs = new Vector();
		pkgs.addElement(new setupSnmpGuinness());
		pkgs.addElement(new setupDefaultOptionsGuinness());
		pkgs.addElement(new setupCifsOptionsGuinness());
		// The combined result is dropped here, so failures show only in what each package reports.
		setupObj.setupPackages(pkgs);
	}

	/**
	**  Constructor
	**
	**  @param argv command line invocation arguments
	*/
	public Setup(String[] argv)
	{
		// Flags can appear in any order; unknown arguments are ignored.
		for (int i = 0; i < argv.length; i++)
		{
			String arg = argv[i];
			if (arg.equals("-f") || arg.equals("-force")) {
				m_force = true;
			}

			if (arg.equals("-u") || arg.equals("-unsetup")) {
				m_unsetup = true;
			}

			if (arg.equals("-v") || arg.equals("-verbose")) {
				m_verbose = true;
			}
		}
	}

} // end class Setup
