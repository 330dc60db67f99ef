package netapp.util;

/**
 * Runs "vif" shell commands through ONTAP.systemGrab and keeps each vif's links and xmit policy in
 * the Registry under options.vif.<name>.links and options.vif.<name>.xmitpolicy. It also keeps the
 * create command in /etc/rc.
 */
public class Vif {
    private static final String SINGLE = "single";
    private static final String MULTI = "multi";
    private static final String VIF_CREATE = "vif create ";
    private static final String VIF_DESTROY = "vif destroy ";
    private static final String OPTIONS_VIF = "options.vif";

    public static final String DEBUG_SUBSYS = "vif"; // for debugging
    
    /**
     *  Configure a vif.  If the vif does not exist it will be created.  If the
     *  vif exists and need to be reconfigured it will be destroyed and
     *  created. If the vif needs to be destroyed i.e if links need to be
     *  removed, use destroy().
     *
     *@param  vifName     name for vif e.g "mynet"
     *@param  links       vector of links (e.g, net0, net1)
     *@param  xmitPolicy  "single" or "multi"
     *@param  persist     preserve in /etc/rc
     *@param  keepExisting if true, an existing vif is not destroyed first
     *@return             null if okay, error message if problem
     */
    public static String configure(String vifName, java.util.Vector links, String xmitPolicy,
        boolean persist, boolean keepExisting) {

        // The policy is checked before the name, so a call with both values bad reports only the
        // policy.
        if (! isValidXmitpolicy(xmitPolicy)) {
            return "Error: invalid xmitpolicy (single/multi mode) value - " + xmitPolicy;
        }

        if (! isValidVifName(vifName)) {
            return "Error: invalid vif name - " + vifName;
        }

        NetworkInterface vifobj = new NetworkInterface(vifName);
        // A match against the stored registry values returns null without running anything, even
        // when persist is requested.
        if (vifobj.isVif() && existingIdenticalVif(vifName, links, xmitPolicy)) {
            Log.debug(DEBUG_SUBSYS, "Vif.configure detects existing identical!  No change.");
            return null;
        } else {
            Log.debug(DEBUG_SUBSYS, "Vif.configure detects no existing identical!  Will now destroy/create.");
        }

        String err = null;

        // The up check runs before anything is destroyed. destroy is called with persist false, so
        // the old /etc/rc and registry entries stay until makePersistent overwrites them.
        if (!keepExisting) {
            // Delete the existing vif if any.
            if (vifobj.isCurrentlyUp()) {
                return "Virtual interface " + vifName + " is currently up.  It must be down in order to change its configuration.";
            }

            try {
                Log.debug(DEBUG_SUBSYS, "destroying vif ifname=" + vifName);
                // A name that is not yet a vif skips destroy and goes straight to create.
                if (vifobj.isVif())
                    err = destroy(vifName, false);
            } catch (Exception e) {
                err = "Exception thrown: " + e.getMessage();
                Log.exception(e, "in Vif.configure");
            }
            if (err != null)
                return err;
        }

        try {
            Log.debug(DEBUG_SUBSYS, "recreating vif ifname=" + vifName);

            // Links are appended space-separated, e.g. policy "multi", name mynet, links [net0,
            // net1] gives "vif create multi mynet net0 net1".
            String cmd = createCmd(vifName, xmitPolicy);

            for (java.util.Enumeration e = links.elements(); e.hasMoreElements();) {
                String link = (String) e.nextElement();
                cmd = cmd + " " + link;
            }
            Log.debug(DEBUG_SUBSYS, "Vif create fullcmd=" + cmd);
            String stat = ONTAP.systemGrab(cmd, ONTAP.SH_PRIV_ADMIN);
            
            // Only empty output counts as success; any text or null is returned as an error and
            // nothing is persisted.
            if (stat != null && stat.equals("")) {
                if (persist) {
                    makePersistent(vifName, cmd, links, xmitPolicy);
                }
                // err is always null here, since a non-null err returned earlier.
                return err;
            } else {
                return "Error: " + stat;
            }
        } catch (Exception e) {
            err = "Exception thrown: " + e.getMessage();
            Log.exception(e, "in Vif.configure");
            return err;
        }
    }

    /**
     *  Check if configured vif is identical to what's requested: same name, same links,
     *  same xmitpolicy.
     * 
     *@param  name        vif name
     *@param  links       requested links
     *@param  xmitPolicy  requested xmit policy
     *@return             true if the registry holds the same links and xmit policy
     */
    private static boolean existingIdenticalVif(String name,
        java.util.Vector links, String xmitPolicy) {

        String linksVal, xmitVal;
        String oLKey = OPTIONS_VIF + "." + name + ".links";
        String oXKey = OPTIONS_VIF + "." + name + ".xmitpolicy";

        try {
            linksVal = Registry.get(oLKey);
            xmitVal = Registry.get(oXKey);
        } catch (Exception e) {
            Log.debug(DEBUG_SUBSYS, "caught e=" + e + " in existingIdenticalVif");
            // we don't know
            return false;
        }

        // A policy mismatch means a rebuild whatever the links are, so it is checked first.
        if (xmitVal == null || !xmitVal.equals(xmitPolicy)) {
            return false;
        }
        if (linksVal == null) {
            return false;
        }

        // Matches are removed from a clone so the caller's vector is left unchanged.
        java.util.Vector newList = (java.util.Vector) links.clone();

        String link;
        // Compares as a multiset: each stored link must use up one requested link, order ignored
        // and duplicates counted. Stored "net0,net1" with requested [net1, net0] is identical;
        // requested [net0, net1, net2] leaves net2 over and is not.
        for (java.util.StringTokenizer st = new java.util.StringTokenizer(linksVal, ","); st.hasMoreTokens();) {
            link = st.nextToken();
            int idx;
            if ((idx = newList.indexOf(link)) < 0) {
                return false;
            } else {
                newList.removeElementAt(idx);
            }
        }
        if (newList.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *  write vif info in etc/rc and registry storage
     *@param  name       name of vif
     *@param  vifcmd     full vif command line e.g, vif create x y z
     *@param  links      vector of links
     *@param  policy     xmit policy (single/multi mode)
     */
    private static void makePersistent(String name, String vifcmd,
        java.util.Vector links, String policy) {
        try {
            // Failures are only logged; configure still reports success once the create command
            // worked.
            EtcRc.setVifLine(name, vifcmd, true, true);
            Log.debug(DEBUG_SUBSYS, "Saved vif command in /etc/rc: " + vifcmd);
        } catch (Exception e) {
            Log.exception(e, "while saving vif command in /etc/rc");
        }

        // vector to comma-separate string
        String strLinks = null;
        // Joins with commas and no trailing comma, e.g. [net0, net1] gives "net0,net1", the format
        // existingIdenticalVif splits on. An empty vector leaves strLinks null.
        for (java.util.Enumeration e = links.elements(); e.hasMoreElements();) {
            String link = (String) e.nextElement();
            if (strLinks == null)
                strLinks = link;
            else
                strLinks = strLinks + "," + link;
        }

        String oL = OPTIONS_VIF + "." + name + ".links";
        String oX = OPTIONS_VIF + "." + name + ".xmitpolicy";
        try {
            Registry.set(oL, strLinks);
            Registry.set(oX, policy);
        } catch (Exception e) {
            Log.exception(e, "while saving vif options in registry");
        }
    }

    /**
     * Destroy a vif.  If persist is set, also removes the vif and the vifs among its
     * links from /etc/rc and the registry.
     *
     *@return  null if okay, error message if problem
     */
    public static String destroy(String vifName, boolean persist) {

        NetworkInterface vifobj = new NetworkInterface(vifName);
        java.util.Vector deleteVifs;
        
        // The list is built before the destroy command runs. vifsOnly is true, so only nested vifs
        // are collected, recursively; physical links keep their own /etc/rc and registry entries.
        if (vifobj.isVif()) {
            deleteVifs = new java.util.Vector();
            addLinksToList(vifName, deleteVifs, true, true);
            Log.debug(DEBUG_SUBSYS, "deleteVifs.size=" + deleteVifs.size());
        } else {
            deleteVifs = new java.util.Vector();
        }
        // The vif itself goes last, after its nested vifs.
        deleteVifs.addElement(vifName);
        
        String result = ONTAP.systemGrab(VIF_DESTROY + vifName, ONTAP.SH_PRIV_ADMIN);
        // If the destroy command fails, nothing is removed from /etc/rc or the registry, even with
        // persist.
        if (result == null || !result.equals("")) {
            return "Error: " + result;
        }
        // Without persist the vif is gone but its /etc/rc lines and registry options remain.
        if (!persist) {
            return null;
        }
        // so if persist==true, then delete all vifs in deleteVifs vector
        for (java.util.Enumeration e = deleteVifs.elements(); e.hasMoreElements();) {
            String vif = (String) e.nextElement();
            Log.debug(DEBUG_SUBSYS, "Deleting vif=" + vif);
            try {
                Log.debug(DEBUG_SUBSYS, "Delete vif command for vif=" + vif);
                EtcRc.setVifLine(vif, "", false, false);
                EtcRc.removeIfconfigLine(vif);
            } catch (Exception e2) {
                Log.exception(e2, "while removing vif " + vif + " from /etc/rc");
            }

            try {
                // clean up all registry post destroy
                Registry.deleteTree("options.if." + vif + ".");
                Registry.deleteTree(OPTIONS_VIF + "." + vif + ".");
            } catch (Exception e2) {
                Log.exception(e2, "while removing registry options of vif " + vif);
            }
        }

        return null;
    }

    /**
     *
     *@param  name       vif name e.g mynet (which has links net0 and net1)
     *@param  links      vector which will be filled in
     *@param  recursive  iterate through links if links are vifs
     *@param  vifsOnly   add element only if vifs/aggregates are found (and not physical interfaces)
     */
    public static void addLinksToList(String name, java.util.Vector links, boolean recursive, boolean vifsOnly) {
        // Link entries are keys of the form status.vif.<name>.link.<link>.state, e.g.
        // "status.vif.mynet.link.net0.state" yields "net0".
        String prefix = "status.vif." + name + ".link.";
        String key = Registry.walkinit(prefix);
        //
        // For each link
        //
        while (true) {
            String linkEntry;
            try {
                // An IOException ends the walk as if the entries had run out, so a read error
                // gives a partial list and no error.
                linkEntry = Registry.walknext(key);
            } catch (java.io.IOException e) {
                linkEntry = null;
            }
            if (linkEntry == null)
                break;

            // Check for ".state" ending
            String stateSuffix = ".state";

            // Only keys ending in ".state" count, so each link is added once even if it has other
            // keys.
            if (linkEntry.endsWith(stateSuffix)) {
                String link = linkEntry.substring(prefix.length());
                link = link.substring(0, link.length() - stateSuffix.length()); // strip suffix to get the link name/vif
                NetworkInterface obj = new NetworkInterface(link);
                boolean isVif = obj.isVif();
                if (!vifsOnly || isVif) {
                    links.addElement(link);
                }

                // Nested vifs are expanded depth-first, so a child vif is listed before its own
                // links.
                if (isVif && recursive) {
                    addLinksToList(link, links, recursive, vifsOnly);
                }
            }
        }
    }

    /**
     *@param  policy  xmitpolicy - valid values are "single" or "multi"
     *@return         true if valid xmit policy, false otherwise
     */
    private static boolean isValidXmitpolicy(String policy) {
        if ((policy == null) || !(policy.equals(SINGLE)) && !(policy.equals(MULTI))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     *@param  name  vif name
     *@return       true if vif name starts with letter, false otherwise
     */
    private static boolean isValidVifName(String name) {
        // Only the first character is checked.
        if (Character.isLetter(name.charAt(0))) {
            return true;
        } else {
            return false;
        }
    }

    private static String createCmd(String vifName, String xmitPolicy) {
        return VIF_CREATE + xmitPolicy + " " + vifName;
    }

    private static String quoted(String val) {
        return new String("\"" + val + "\"");
    }
}
