/*
 * Models one line of a hosts-style table: an address, its host names and an optional trailing
 * comment. An entry is either parsed from raw text, which it keeps as its line, or built from
 * parts, in which case the line is generated. Setters change the fields and mark the line stale,
 * and getLine rebuilds it before returning it. A line starting with "#" keeps a null address and
 * name list, and toString then returns the raw line.
 */
package netapp.util;

import java.util.StringTokenizer;
import java.util.Vector;

class HostsEntry
{

    private String line;
    public String ipAddress;
    public Vector hostNames;
    public String comment;
    /**
     * Set by each setter so that getLine regenerates line from the fields first; cleared again by
     * lineUpdate.
     */
    private boolean needsupdate;

    private void lineUpdate()
    {
        line = ipAddress;
        String sep = "\t";
        for (int i=0; i<hostNames.size(); i++)
        {
            line += sep + (String)hostNames.elementAt(i);
            sep = " ";
        }
        line += (comment == null ? "" : "\t" + comment);
        needsupdate = false;
    }

    public String toString()
    {
        if (ipAddress == null) return line;
        StringBuffer ans = new StringBuffer("Address " + ipAddress + " --> ");
        if (hostNames != null)
            for (int i=0; i<hostNames.size(); i++)
                ans.append(" " + (String)hostNames.elementAt(i));
        if (comment != null)
            ans.append("\t" + comment);

        return ans.toString();
    }

    public boolean hasName(String name)
    {
        String tmp;
        boolean foundname = false;
        for (int ihn=0; ihn<hostNames.size(); ihn++)
        {
            tmp = (String)hostNames.elementAt(ihn);
            // Case is ignored, so setAlias will not add "HOST" when "host" is already listed.
            if (tmp!=null && tmp.equalsIgnoreCase(name))
            {
                foundname = true;
                break;
            }
        }
        return foundname;
    }

    public void setAlias(String newname)
    {
        if (newname!=null && !hasName(newname))
        {
            hostNames.addElement(newname);
            needsupdate = true;
        }
    }

    public void setComment(String newname)
    {
        if (newname!=null)
        {
            // Stored comments always begin with '#' so the rebuilt line keeps them as a comment;
            // "lab" becomes "# lab".
            if (!newname.startsWith("#"))
                comment = "# "+newname;
            else
                comment = newname;
            needsupdate = true;
        }
    }

    public void setAddress(String newaddr)
    {
        if (newaddr!=null)
        {
            ipAddress = newaddr;
            needsupdate = true;
        }
    }

    public String getLine()
    {
        if (needsupdate) lineUpdate();
        return line;
    }

    public HostsEntry(String ip, String hname, String alias, String comment)
    {
        ipAddress = ip;
        hostNames = new Vector();
        hostNames.addElement(hname);
        if (alias != null)
            hostNames.addElement(alias);
        // Same rule as setComment: a comment without '#' gets "# " put in front.
        if (comment!=null && !comment.startsWith("#"))
            comment = "# "+comment;
        this.comment = comment;
        // Built entries produce their line at once, so getLine works before any setter is called.
        lineUpdate();
    }

    public HostsEntry(String ip, String hname)
    {
        this(ip, hname, null, null);
    }

    public HostsEntry(String newline)
    {
        line = newline;
        ipAddress = null;
        hostNames = null;
        // A whole-line comment keeps only its text, with address and names left null.
        if (line.startsWith("#")) return; // do nothing for comment
        StringTokenizer parser = new StringTokenizer(line, " \t\n");
        if (parser.hasMoreTokens())
            ipAddress = parser.nextToken();
        if (parser.hasMoreTokens())
        {
            hostNames = new Vector();
            String tmpname;
            do
            {
                tmpname = parser.nextToken();
                if (tmpname.startsWith("#"))
                {
                    if (parser.hasMoreTokens())
                        comment = tmpname+" "+parser.nextToken("").trim();
                    else
                        comment = tmpname;
                    break;
                }
                else
                    hostNames.addElement(tmpname);
            }
            while (parser.hasMoreTokens());
        }
    }
}
// end class HostsEntry
