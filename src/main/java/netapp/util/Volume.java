/*
 * Turns volume requests into console command strings such as "vol create" or "vol offline", runs
 * each through ONTAP.systemGrab and maps the text output to an ApiStatus with code "0" (success)
 * or "4" (failure). Most command methods hand their command and an expected phrase to
 * doCmdAndExpect. changeOption works on Registry keys instead of running a command, and
 * setMaxfiles runs its command at the advanced privilege level. The class keeps no state between
 * calls.
 */
package netapp.util;

public class Volume {
    public static final String OPTIONS_PREFIX = "options.vols.";
    
    //
    // Disk size
    //
    public static final int DISK_SIZE_ANY = 0;
    /**
     * These size values are placed after "@" in the disk-count argument, and DISK_SIZE_ANY (0)
     * leaves the suffix out. For example, create("v", 5, 18, 7, null) builds "vol create v -r 7
     * 5@18", while a diskSize of 0 gives "vol create v -r 7 5".
     */
    public static final int DISK_SIZE_4GB = 4;
    public static final int DISK_SIZE_9GB = 9;
    public static final int DISK_SIZE_18GB = 18;

    /**
     * Create a volume with given name, raidSize and language and
     * having diskCount number of disks of disk size diskSize.
     *
     * @return ApiStatus With code 0=success or 4=failure
     */
    public static ApiStatus
    create(String name, int diskCount, int diskSize, int raidSize, String language)
    {
        // vol create <name> -r <raidSize> [-l language] <diskCount>[@diskSize]
        //   e.g.,
        // vol create vol1 -r 7 -l en_US.IBM850  5@18
        String cmd = "vol create "+name+" -r "+raidSize;
        // A null language drops the -l flag entirely.
        if (language != null) cmd += " -l "+language;
        cmd += " "+diskCount +
            ((diskSize != DISK_SIZE_ANY) ? "@"+Integer.toString(diskSize) : "");
        
        return doCmdAndExpect(cmd, "was completed");
    }
    
    /**
     * Create a volume with given name, raidSize and language and
     * having specific disks listed in disks vector.
     *
     * @return ApiStatus With code 0=success or 4=failure
     */
    public static ApiStatus
    create(String name, java.util.Vector disks, int raidSize, String language) {
        // i.e.,
        // vol create foo -r 7 -l en_US.IBM850 -d 0a.10 0a.11 0a.12
        String cmd = "vol create "+name+" -r "+raidSize;
        if (language != null) cmd += " -l "+language;
        // An empty vector leaves nothing after "-d ", so the command ends in a trailing space.
        cmd += " -d " +disklist(disks);
        
        return doCmdAndExpect(cmd, "was completed");
    }
    
    
    public static ApiStatus
     add(String name, int diskCount, int diskSize) 
    {
        // vol add <volName> <diskCount>[@<diskSize>]
        String cmd = "vol add "+name+" " +diskCount+
            ((diskSize != DISK_SIZE_ANY) ? "@"+Integer.toString(diskSize) : "");
        
        return doCmdAndExpect(cmd, "was completed");
    }

    public static ApiStatus
     add(String name, java.util.Vector disks) 
    {
        String cmd = "vol add "+name;
        cmd += " -d " +disklist(disks);
        return doCmdAndExpect(cmd, "was completed");
    }
    
    /**
     * The expected-phrase check runs first, so a match returns "0" with the full output attached.
     * Empty output also counts as success, but with no text. A null response, or any other output,
     * gives "4" with that response.
     */
    private static ApiStatus doCmdAndExpect(String cmd, String expected) {
        String rsp = ONTAP.systemGrab(cmd);
        
        if (rsp != null && rsp.indexOf(expected)>=0) {
            return new ApiStatus("0",rsp);
        } else if (rsp!=null && rsp.equals("")) {
            return new ApiStatus("0");
        } else {
            return new ApiStatus("4",rsp);
        }
    }
    
    public static ApiStatus
     rename(String oldName, String newName) 
    {
        // vol rename <oldName> <newName>
        String cmd = "vol rename "+oldName+" "+newName;
        // Success is recognised by this advisory phrase in the output, not by an empty reply.
        String expected = "may need to update";
        return doCmdAndExpect(cmd, expected);
    }
    
    
    public static ApiStatus
     online(String volName, boolean forced) 
    {
        // vol online <volName> [-f]
        String expected = "is now online";
        
        String cmd = "vol online "+volName;
        if (forced) cmd += " -f";
        
        return doCmdAndExpect(cmd, expected);
    }
    
    
    public static ApiStatus
     offline(String volName) 
    {
        // vol offline <volName>
        String cmd = "vol offline "+volName;
        String expected = "is now offline";
        return doCmdAndExpect(cmd, expected);
    }
    
    public static ApiStatus
     destroy(String volName) 
    {
        // vol destroy <volName> -f
        String cmd = "vol destroy "+volName+" -f";
        String expected = "destroyed";
        return doCmdAndExpect(cmd, expected);
    }
    
    public static ApiStatus
     setRoot(String volName) 
    {
        String cmd = "vol options "+volName+" root";
        String expected = "will become the root";
        return doCmdAndExpect(cmd,expected);
    }
    
    
    
    public static ApiStatus
     changeOption(String volume, String option, String value) 
    {
        String rc;
        // The key has the form options.vols.<volume>.<option>; for volume "vol0" and option
        // "nosnap" it is "options.vols.vol0.nosnap".
        String optname = OPTIONS_PREFIX + volume + "." + option;
        try {
            //
            // Get current option value
            //
            String curval = Registry.get(optname);
            // A missing value is raised as an IOException so that the catch below reports it as a
            // registry error with code "4".
            if (curval==null) {
                throw new java.io.IOException("is volume offline?");
            }
            // If the value is unchanged, no write happens and the call returns "0". Otherwise any
            // non-null warning text from setAndGetWarning is returned with code "4".
            if (curval.equals(value)) {
                rc = null; // no change
            } else {
                rc = Registry.setAndGetWarning(optname,value);
            }
        } catch (java.io.IOException ex) {
            rc = "Registry exception: msg="+ex.getMessage();
        }
        if (rc==null) {
            return new ApiStatus("0");
        } else {
            return new ApiStatus("4",rc);
        }
    }
    
    private static ApiStatus doCmd(String cmd) {
        return doCmdResult(ONTAP.systemGrab(cmd));
    }
    
    private static ApiStatus doCmd(String cmd, int priv) {
        return doCmdResult(ONTAP.systemGrab(cmd,priv));
    }
        
    /**
     * Unlike doCmdAndExpect, this treats only empty output as success, so any text at all, even a
     * message, becomes code "4".
     */
    private static ApiStatus doCmdResult(String result) {
        if (result!=null && result.equals("")) {
            return new ApiStatus("0");
        } else {
            return new ApiStatus("4", result);
        }
    }
    
    private static String disklist(java.util.Vector disks) {
        String dscsv = "";
        // nxt is empty for the first disk, so there is no leading space; ["0a.10","0a.11"] becomes
        // "0a.10 0a.11".
        String nxt = "";
        //
        // Build space-separated disk list
        //
        java.util.Enumeration diskEnum = disks.elements();
        while (diskEnum.hasMoreElements()) {
            String disk = (String) diskEnum.nextElement();
            dscsv = dscsv + nxt + disk;
            nxt = " ";
        }
        return dscsv;
    }
    
    public static ApiStatus setMaxfiles(String volName, String maxfiles) {
        String cmd = "maxfiles -f "+volName + " " + maxfiles;
        // Runs at ONTAP.SH_PRIV_ADVANCED, while the vol commands above call systemGrab without a
        // privilege argument.
        return doCmd(cmd,ONTAP.SH_PRIV_ADVANCED);
    }
	
}
