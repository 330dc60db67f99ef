/*
 * Receives an uploaded file through UploadUtil and builds a status reply in registry-backed pairs:
 * status "0" on success, "2" when the file parameter is missing and "4" when the upload fails or
 * the file is unusable. With meta=true the file is also tested as a zip and its manifest values
 * are merged into the reply. The reply is written as API output, or through the page named by
 * onsuccess or onerror.
 */
package netapp.servlets.admin;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.util.NestedPairs;
import netapp.util.Pairs;
import netapp.util.RegistryPairs;
import netapp.util.UnZipIt;

/**
 * A servlet to permit files to be uploaded to the NetApp system.
 */

public class Upload
extends AdminServlet
{

    public Upload ()
    {
    }

    public String getServletInfo()
    {
        return "Upload Servlet";
    }

    public void service(HttpServletRequest req,
                        HttpServletResponse res)
    throws ServletException, IOException
    {
	RegistryPairs rp = new RegistryPairs();
        NestedPairs params = new NestedPairs(rp);
	String statuscode;
        String errmsg = null;
        String fullpath = null;
	String fnam, meta;
	// Starts as an empty Pairs so the lookups below can still run when the upload throws before
	// uploadParameters is reached.
	Pairs p = new Pairs();

        try
        {
	    UploadUtil uu = new UploadUtil();
	    // uploadParameters must follow uploadIncoming, since it returns the parameters that call
	    // parsed from the form field name.
	    fullpath = uu.uploadIncoming(req);
	    p = uu.uploadParameters();
        }
        catch (Exception ex)
        {
	    ex.printStackTrace(System.err);
            // Any upload exception ends up as status 4 with its message.
            errmsg = ex.getMessage();
	}

	if (errmsg != null)
	{
	    statuscode = "4";
	    params.set("message", errmsg);
	}
	else
	    statuscode = "0";
	params.set("status", statuscode);

	fnam = p.get("file");
        if (fnam != null)
	    params.set("file", fnam);

	meta = p.get("meta");
        // Each check runs only while status is still "0", so the first failure sets status and
        // message and skips the later steps.
        if (meta != null && meta.equals("true")) {
	    if (statuscode.equals("0"))
		if (fnam == null) {
		    statuscode = "2";
		    params.set("status", statuscode);
		    params.set("message",
                      "Missing required parameter: file");
		}

	    if (statuscode.equals("0"))
		try {
		    UnZipIt.testZip (UploadUtil.incomingPathOf(fnam));
		} catch (java.io.IOException ex) {
		    statuscode = "4";
		    params.set("status", statuscode);
		    params.set("message",
		      "The uploaded software appears to be "
		      + "corrupted.  Reason: " + ex.getMessage());
		}

	    if (statuscode.equals("0"))
		try {
		    Pairs mfest = UnZipIt.extractManifest
					(UploadUtil.incomingPathOf(fnam));
		    params.addCGIEncodedValues(mfest.toEncodedString());

		    // We add the manifestnames to the params so that
		    // the caller can only add real manifest values
		    // into its own results if so desired.
		    String mnames = "";
		    // Lists the manifest names joined by "|" and ending with "manifestnames" itself; names
		    // Name and Version give "Name|Version|manifestnames".
		    Vector v1 = mfest.getNamesVector();
		    int i = 0;
		    while (i < v1.size())
		    {
			mnames += (String)v1.elementAt(i++) + "|";
		    }
		    params.set("manifestnames", mnames + "manifestnames");
		} catch (java.io.IOException ex) {
		    statuscode = "4";
		    params.set("status", statuscode);
		    params.set("message", 
		       "The uploaded file is in a wrong format. "
		       + "Reason: "
		       + ex.getMessage());
		}
	}

        // meta now holds the page to render; on any error the uploaded file is deleted, and
        // fullpath is null if the upload threw.
        if (statuscode.equals("0"))	// success
        {
            meta = p.get("onsuccess");
	}
        else	// an error
        {
	    meta = p.get("onerror");
	    if (fullpath != null)
		(new File(fullpath)).delete();
	}

	// Without a named page the reply goes out as API output; errors while rendering a page are
	// only logged.
	if (meta == null)
            print_api_output(res, params);
	else
	{
	    try
            {
                print_api_html(req, res, params, meta);
            }
            catch (Exception ex)
            {
		ex.printStackTrace(System.err);
            }
	}
    }

}
