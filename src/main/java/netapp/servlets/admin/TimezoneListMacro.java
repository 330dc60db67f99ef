/*
 * Builds an HTML SELECT list of timezone names by walking /etc/zoneinfo recursively, collecting
 * each non-hidden regular file as a path relative to that directory, sorting the list and marking
 * the entry equal to the default. The default comes from the "default" argument, else the registry
 * value options.timezone, else "GMT". main prints the same sorted list for debugging.
 */
package netapp.servlets.admin;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;
import netapp.util.Registry;
import netapp.util.SortableVector;

public class TimezoneListMacro
    extends Macro
{
    public final static String ZONEINFO_DIR = "/etc/zoneinfo";
    /**
     * Skips names starting with "." and accepts only regular files, which become timezone entries.
     */
    public static FilenameFilter onlyFiles
        = new FilenameFilter() {
          public boolean accept (File dir, String f) {
              if (f.startsWith("."))
                  return false;
              return (new File(dir, f).isFile());
          }
        };

    /**
     * Same hidden-name rule, so hidden subdirectories are never descended into.
     */
    public static FilenameFilter onlyDirectories
        = new FilenameFilter() {
          public boolean accept (File dir, String f) {
              if (f.startsWith("."))
                  return false;
              return (new File(dir, f).isDirectory());
          }
        };

    /**
     * Recurses with a growing prefix, so the file New_York under subdirectory America is added as
     * "America/New_York"; a missing or non-directory path adds nothing.
     */
    static private void addTimezones (Vector v, String path, String prefix)
    {
        File d = new File(path);
        if (d == null || ! d.isDirectory())
            return;
        String[] f = d.list( onlyFiles );
        for (int i = 0; i < f.length; i++)
            v.addElement( prefix + f[i] );

        String[] dirs = d.list( onlyDirectories );
        for (int i = 0; i < dirs.length; i++)
            addTimezones (v, path + File.separator + dirs[i], prefix + dirs[i] + File.separator);
    }

    /**
     *  TimezoneList macro implementation.
     *  This implementation has an optional parameter of:
     *	default= <name>
     */
    public void expand (Parser p, NestedPairs args, Writer out)
	throws IOException
    {
        String s;
        String dflt = args.getNoRecursion("default");
        // varname becomes the NAME attribute of the SELECT, so callers can bind the choice to
        // another field.
        String varname = args.getNoRecursion("varname", "options.timezone");
        if (dflt == null)
        {
            // A failed registry lookup is treated like an absent value, so dflt is never null by
            // the time it is compared below.
            try {
                dflt = Registry.get("options.timezone");
            } catch(Exception e) {
                dflt = null;
            }
            if (dflt == null)
                dflt = "GMT";
        }
        SortableVector v = new SortableVector();
        addTimezones (v, ZONEINFO_DIR, "");
        v.sort();

        out.write("<SELECT NAME=\"" + varname + "\">\n");
        for (int i = 0; i < v.size(); i++)
        {
            out.write("<OPTION ");
		//	HTML for this option goes on thru bottom of for loop
            s = (String) v.elementAt(i);
            // Only an exact string match is marked; if the default is not among the files, no
            // option is SELECTED.
            if (dflt.equals(s))
		out.write(" SELECTED=1 ");
            out.write(">" + s + "\n");
        }
        out.write("</SELECT>\n");
    }

    /*
     * just a main() for ease in debugging above
     */
    public static void main (String[] arg)
    {
        SortableVector v = new SortableVector();
        addTimezones (v, ZONEINFO_DIR, "");
        v.sort();
	for (int i = 0; i < v.size(); i++)
	    System.out.println ((String) v.elementAt(i));
    }

    public TimezoneListMacro()
    {
	super("TimezoneList", true);
    }
}
