package netapp.servlets.anon.obj;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import netapp.servlets.util.ApiObject;
import netapp.util.ONTAP;

public class na_admin extends ApiObject {
    public static final String PATH_ROOT = "/etc/http/doc/";
    public static final String PATH_INDEXPAGE = PATH_ROOT + "html/index.htm";
    public static final String PATH_VERSIONSTAMP = PATH_ROOT + "version.txt";
    
    public static final String VAR_DOC_INSTALLED = "doc-installed";
    public static final String VAR_DOC_OUTDATED = "doc-outdated";
    public static final String VAR_VER_ONTAP = "ver-ontap";
    public static final String VAR_VER_DOC = "ver-doc";

        /**
         * Reports ver-ontap, doc-installed, ver-doc and doc-outdated, and always ends in success.
         * The doc flags are set only when true, so a missing flag means false.
         */
        public void openAction() {
        String ontap_version;
        String doc_version = null;
        boolean outdated = false;
        BufferedReader br = null;
        String curr_line;

        //
        // Record the current version of ONTAP
        //
        ontap_version = ONTAP.getVersionNumber();
        // With no version, ver-ontap is left unset and installed docs are later marked outdated.
        if (ontap_version != null)
            set(VAR_VER_ONTAP, ontap_version);

        //
        // Does documentation exist?
        //
		if (new File(PATH_INDEXPAGE).exists()) {
            set(VAR_DOC_INSTALLED, "true");
			
            //
            // Attempt to read the version.txt file from the
            // doc directory. If the file does not exist, or
            // can't be read, the docs are considered outdated
            //
            
			try {
                // Only the first line of version.txt is read. A missing, unreadable or empty file
                // marks the docs outdated.
                br = new BufferedReader(new FileReader(PATH_VERSIONSTAMP));
                curr_line = br.readLine();
                if (curr_line == null) {
                    outdated = true;
                } else {
					// this is the doc version number, trim it
                    doc_version = curr_line.trim();
					// set the value of the ver-doc variable
                    set(VAR_VER_DOC, doc_version);
                }
				
                br.close();
            } catch (IOException ioe) {
                outdated = true;
            }
			
            //
            // Compare the versions
            //
			
            if (!outdated && ontap_version != null && 
                ontap_version.startsWith(doc_version)) {
				 					
                // A prefix match alone is not enough. With doc version "7.2", both "7.2.1" and
                // "7.21" continue with '.' or a digit and count as outdated, while "7.2P1" and
                // "7.2" itself do not.
                if (ontap_version.length() > doc_version.length()) {
                    char nextChar = ontap_version.charAt(doc_version.length());
                    if (Character.isDigit(nextChar) || nextChar == '.')
                        outdated = true;
                }
            } else
                outdated = true;
				
            if (outdated)
				set(VAR_DOC_OUTDATED, "true");
        }
			
        success();
    }
}
