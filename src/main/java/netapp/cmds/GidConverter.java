/*
 * Turns a numeric group id into a group name through Gid, and uses the parent KeyConverter's
 * conversion whenever the lookup throws IOException or returns null.
 */
package netapp.cmds;

import java.io.IOException;

import netapp.util.Gid;

class GidConverter extends KeyConverter
{
    Gid m_gid = new Gid();

    public String convert(long id)
    {
	String name = null;
	try {
	    name = m_gid.toGroupname((int) id);
	} catch(IOException ioe) {
	    name = null;
	}
	if(name==null)
	    return super.convert(id);
	else
	    return name;
    }

    public GidConverter()
    {
    }
}
