package netapp.util;

/**
 * System pathname definitions<p>
 * These constants represent the actual (not symbolic) names 
 * of the system pathnames frequently maintained by administrative
 * utility protocols.  Sometimes these values may change in 
 * particular releases of the product, in which case these constants
 * must be updated.  By centralizing the definitions in this class
 * such changes can be made and then the depending administrative
 * utility classes will merely need to be recompiled.
 *
 **/
public class Pathnames {

    /**
     * System group file (in system authentication database).
     **/
    public static final String GROUP        = "/etc/group";
     
    /**
     * System password file (in system authentication database).
     **/
    public static final String PASSWD	    = "/etc/passwd";

    /**
     * Ftpd user access file
     **/
    public static final String FTPUSERS	    = "/etc/ftpusers";

    /**
     * Ftpd command log file
     **/
    public static final String FTPCMDLOG    = "/etc/log/ftp.cmd";

    /**
     * Ftpd xfer log file
     **/
    public static final String FTPXFERLOG   = "/etc/log/ftp.xfer";

    /**
     * Ftpd access file
     **/
    public static final String FTPACCESS    = "/etc/ftpaccess";

    /**
     * These four archives share /etc/java. Callers use the paths exactly as given, so moving an
     * archive means changing only its constant here.
     */
    public static final String PATHSECUREADMIN = "/etc/java/secureadmin.zip";
    public static final String PATHPHAOS       = "/etc/java/phaos.zip";
    public static final String PATHJSAFE       = "/etc/java/jsafe.zip";
    public static final String PATHCRYSEC      = "/etc/java/crysec.zip";
    
    //  prevent instantiation
    Pathnames() {
    }
}
