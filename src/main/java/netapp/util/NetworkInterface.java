/*
 * Models one network interface as a set of string attributes, builds an ifconfig command line from
 * them, runs it through systemGrab and, on request, saves the settings so they are applied again
 * later. Live state is read from registry keys under status.if.<iface>., saved settings go under
 * options.if.<iface>., and defaults are read from default.options.if.default.<attr>. A caller
 * fills the fields through the setters or the loading constructor, then calls configure, doUp,
 * doDown or doReset. Those build the command with constructCommand(false) and may call
 * makePersistent, which writes registry values, a hosts entry and an rc line built by
 * constructCommand(true). A null field means "not set" and is skipped both in commands and when
 * saving.
 */
package netapp.util;

import java.io.IOException;
import java.util.StringTokenizer;

/** encapsulates information about a network interface.
 */
public class NetworkInterface {

   public static final String STATUS_IF_PREFIX="status.if.";

   public static final String OPTIONS_IF_PREFIX="options.if.";

   /**
    * Evaluates to "default.options.if.default.", so the default for an attribute such as mediatype
    * is one key shared by every interface.
    */
   public static final String DEFAULTS_IF_PREFIX="default." +
      OPTIONS_IF_PREFIX + "default.";

   public static final String HOSTNAME_KEY="options.system.hostname";

   public static final String ATT_UP="up";
   public static final String ATT_ADDR="addr";
   public static final String ATT_NETMASK="netmask";
   public static final String ATT_BROADCAST="broadcast";
   public static final String ATT_MTUSIZE="mtusize";
   public static final String ATT_DEFAULTMTUSIZE="mtusize_default";
   public static final String ATT_MEDIATYPE="mediatype";
   public static final String ATT_AUTONEGOTIATE="autonegotiate";
   public static final String ATT_TRUSTED="trusted";
   public static final String ATT_WINS="wins";
   public static final String ATT_FLOWCONTROL="flowcontrol";
   public static final String ATT_TYPE="type";
   public static final String ATT_TRUNKED="trunked";


   /**
    * Placeholder host part: the address word becomes "`hostname`-<iface>" instead of a literal
    * address, and persistentAddrShouldBeMagic recognises it by its leading backquote.
    */
   public static String MAGICHOSTNAME="`hostname`";

   public static final String ATT_PARTNER="partner";
   public static final String ATT_PARTNERADDR="partneraddr";

   public static final String DEBUG_SUBSYS="ifconfig";
   public static final String DEBUG_DEFAULTS="defaults";

   /**
    * Interface name, set only by the constructors; constructCommand throws if it is null.
    */
   String m_iface;
   String m_addr;
   String m_netmask;
   String m_broadcast;
   String m_mtusize;
   String m_mediatype;
   String m_trusted;
   String m_wins;
   String m_partner;
   String m_flowcontrol;
   /**
    * Holds "up"/"down" after setUp, "on"/"off" after a successful doThis, or the stored string
    * after loading; constructCommand accepts both pairs.
    */
   String m_up;

   /** get the current value of an attribute for an interface
    */
   public static String getCurrentValue(String ifName, String attrib) {
      // Netmask and broadcast have no status keys of their own and are taken by position from the
      // comma-separated addr status value; every other attribute is read from
      // status.if.<ifName>.<attrib>, with null on a registry error.
      String v = null;
      if (attrib.equals(ATT_BROADCAST)) {
	 v = getCurrentBroadcast(ifName);
      } else if (attrib.equals(ATT_NETMASK)) {
	 v = getCurrentNetmask(ifName);
      } else {
	 try {
	    v = Registry.get(STATUS_IF_PREFIX + ifName + "." + attrib);
	 } catch (IOException ioe) {
	    v = null;
	    ONTAP.syslog(ONTAP.LOG_WARNING, "Unexpected IOException trying " +
			 "to get attrib=" + attrib + " for " + "interface=" + 
			 ifName + " msg=" + ioe.getMessage());
	 }
      }
      Log.debug(NetworkInterface.DEBUG_SUBSYS, 
		"NetworkInterface.getCurrentValue ifname=" +
		ifName + " attrib=" + attrib + " v=" + v);
      return v;
   }

   private static String getNthAddrValue(String ifName, int n) {
      String s = null;
      try {
	 s = Registry.get(STATUS_IF_PREFIX + ifName + "." + ATT_ADDR);
	 if (s == null) {
	    throw new IOException("interface does not exist in registry");
	 }
      } catch (IOException ioe) {
	 ONTAP.syslog(ONTAP.LOG_WARNING, "Unexpected IOException trying " +
		      "to get .addr for " + "interface=" +  ifName + " msg=" +
		      ioe.getMessage());
	 return null;
      }
      // get the nth addr token
      StringTokenizer st = new StringTokenizer(s, ",");
      String v = null;
      for (int i = 0; i < n; i++) {
	 v = st.hasMoreTokens() ? st.nextToken() : null;
      }
      return v;
   }

   /**
    * Positions in the addr status value: 1 is the address, 2 the netmask, 3 the broadcast.
    */
   private static String getCurrentAddr(String ifName) {
      return getNthAddrValue(ifName, 1);
   }

   private static String getCurrentNetmask(String ifName) {
      return getNthAddrValue(ifName, 2);
   }

   private static String getCurrentBroadcast(String ifName) {
      return getNthAddrValue(ifName, 3);
   }

   public void setUp(String s) {
      m_up = s;
   }

   public void setAddr(String s) {
      m_addr = s;
   }

   public void setNetmask(String s) {
      m_netmask = s;
   }

   public void setBroadcast(String s) {
      Log.debug(NetworkInterface.DEBUG_SUBSYS, "setBroadcast s="+s);
      m_broadcast = s;
   }

   public void setMtusize(String s) {
      m_mtusize = s;
   }

   public void setMediatype(String s) {
      m_mediatype = s;
   }

   public void setAuto(boolean b) {
   }

   /**
    * Stored as "on"/"off", the strings constructCommand tests for and that isDefaultValue compares
    * against defaults.
    */
   public void setTrusted(boolean b) {
      m_trusted = b ? "on" : "off";
   }

   public void setWins(boolean b) {
      m_wins = b ? "on" : "off";
   }

   public void setPartner(String s) {
      m_partner = s;
   }

   public void setFlowcontrol(String s) {
      m_flowcontrol = s;
   }

   /**
    * Loads only fields that are still null; it uses m_iface, so the constructor sets the name
    * before calling it.
    */
   private void fillFromPersistent() {
      Log.debug(NetworkInterface.DEBUG_SUBSYS, "fillFromPersistent called");
      if (m_up == null) { m_up = getPersistentValue(ATT_UP); }
      if (m_addr == null) { m_addr = getPersistentValue(ATT_ADDR); }
      if (m_netmask == null) { m_netmask = getPersistentValue(ATT_NETMASK); }
      if (m_broadcast == null) { 
	 m_broadcast = getPersistentValue(ATT_BROADCAST);  
      }
      if (m_mtusize == null) { m_mtusize = getPersistentValue(ATT_MTUSIZE); }
      if (m_mediatype == null) {
	 m_mediatype = getPersistentValue(ATT_MEDIATYPE); 
      }
      if (m_trusted == null) { m_trusted = getPersistentValue(ATT_TRUSTED); }
      if (m_wins == null) { m_wins = getPersistentValue(ATT_WINS); }
      if (m_partner == null) { m_partner = getPersistentValue(ATT_PARTNER); }
      if (m_flowcontrol == null) {
	 m_flowcontrol = getPersistentValue(ATT_FLOWCONTROL);
      }
   }

   /** configure the interface (maybe up, maybe down, maybe persistently)
    * @param persistent true to make the configuration persistent
    * @return null for success, or an error string.
    */
   public String configure(boolean persistent) {
      Log.debug(NetworkInterface.DEBUG_SUBSYS, 
		"configure called" + ", persistent=" + persistent + 
		" isCurrentlyUp=" + isCurrentlyUp());
      String cmd = null;
      String cmdout = null;
      try {
	 // The command is built before anything runs, so a bad value returns an error with nothing
	 // changed.
	 cmd = commandToConfigure();
      } catch (IOException ioe) {
	 return "Error while constructing command: " + ioe.getMessage();
      }
      Log.debug(NetworkInterface.DEBUG_SUBSYS, "NetworkInterface cmd=" +
		cmd);
      // The command runs only while the interface is up; otherwise only the saving step below
      // applies. Here any output at all counts as an error, including warnings that doThis would
      // accept.
      if (isCurrentlyUp()) {
	 Log.debug(NetworkInterface.DEBUG_SUBSYS, 
		   "CURRENTLY UP!!?? NetworkInterface cmd=" + cmd);
	 cmdout = ONTAP.systemGrab(cmd, ONTAP.SH_PRIV_ADVANCED);
	 if ((cmdout == null) || (!cmdout.equals(""))) {
	    Log.debug(NetworkInterface.DEBUG_SUBSYS, "cmdout is " + cmdout);
	    return "Error: " + cmdout;
	 }
      }
      String err = null;
      // Reached only when no command ran or it produced no output.
      if (persistent) {
	 err = makePersistent();
      }
      Log.debug(NetworkInterface.DEBUG_SUBSYS, 
		"NetworkInterface.Configure returns err=" + err);
      return err;
   }

   public String doUp(boolean persistent) {
      return doThis("up", persistent);
   }

   public String doDown(boolean persistent) {
      return doThis("down", persistent);
   }

   /**
    * The down step is never saved, so with persistent set the saved state ends as up; a failed
    * down skips the up.
    */
   public String doReset (boolean persistent) {
      String err = doThis("down", false);
      if (err == null) {
	 err = doThis("up", persistent);
      }
      return err;
   }

   public boolean isCurrentlyUp() {
      // True only when the status up value is exactly "on"; null or anything else gives false.
      String v = getCurrentValue(ATT_UP);
      if ((v == null) || (!v.equals("on"))) {
	 return false;
      }
      return true;
   }

   public boolean isVif() {
      // True only when the status type is exactly "vif".
      String v = getCurrentValue(ATT_TYPE);
      if ((v == null) || (!v.equals("vif"))) {
	 return false;
      }
      return true;
   }

   private String doThis(String updown, boolean persistent) {
      String cmd;
      // Up needs an address, while down does not; setUp runs first so constructCommand appends "
      // up" or reduces the command to a bare down.
      if (updown.equals("up")) {
	 if (m_addr == null) {
	    return "No address has been specified for interface " + m_iface;
	 }
	 setUp("up");
	 try {
	    cmd = commandToConfigure();
	 } catch (IOException ioe) {
	    return "Error while constructing command: " + ioe.getMessage();
	 }
      } else {
	 setUp("down");
	 try {
	    cmd = commandToConfigure();
	 } catch (IOException ioe) {
	    return "Error while constructing command: " + ioe.getMessage();
	 }
      }
      Log.debug(NetworkInterface.DEBUG_SUBSYS,
		"NetworkInterface.doThis" +
		" updown=" + updown +
		" persistent=" + persistent +
		" cmd=" + cmd);
      String cmdout = ONTAP.systemGrab(cmd, ONTAP.SH_PRIV_ADVANCED);
      Log.debug(NetworkInterface.DEBUG_SUBSYS, "NetworkInterface.doThis" +
		" cmdout=" + cmdout);
      String errstr = null;
      // Null output is an error, empty output is success, output containing "(warning)" is
      // success, and any other text is an error.
      if (cmdout == null) {
	 errstr = "Error: unexpected null value of cmdout?";
      } else if (!cmdout.equals("")) {
	 if (cmdout.indexOf("(warning)") >= 0) {
	    // just a warning, not an error
	    Log.debug(NetworkInterface.DEBUG_SUBSYS, 
		      "NetworkInterface.doThis got warning=" + cmdout);
	 } else {
	    errstr = "Error: " + cmdout;
	 }
      } else {
	 errstr = null;
      }
      if (errstr == null) {
	 // After success m_up is normalised to the status form "on"/"off" before saving, so the
	 // registry receives that form.
	 m_up = updown.equals("up") ? "on" : "off";
	 if (persistent) {
	    errstr =  makePersistent();
	 }
      }
      Log.debug(NetworkInterface.DEBUG_SUBSYS, "NetworkInterface.doThis" +
		" updown=" + updown +
		" err=" + errstr);
      return errstr;
   }

   private void checknull(String s, String name) throws IOException {
      if (s == null) { 
	 throw new IOException("Value of " + name + " is null!?");
      }
   }

   /** each value goes into the command line as a single word */
   private void checkword(String s, String name) throws IOException {
      if (s == null) {
	 return;
      }
      for (int i = 0; i < s.length(); i++) {
	 char c = s.charAt(i);
	 if (Character.isWhitespace(c) || Character.isISOControl(c)) {
	    throw new IOException("Value of " + name +
				  " must be a single word");
	 }
      }
   }

   /**
    * The result comes from m_mediatype: blank gives "auto", anything else is returned unchanged.
    */
   String getRealMediatype(String mt) {
      String realmt = null;
      // set the mediatype to auto if not set.
      if (isblank(m_mediatype)) {
	 realmt = "auto";
      } else {
	 realmt = m_mediatype;
      }
      return realmt;
   }

   /**
    * Form for running now: every set value is included.
    */
   public String commandToConfigure() throws IOException {
      return constructCommand(false);
   }

   /**
    * Form for the rc line: values equal to their defaults are left out, the address may be the
    * hostname placeholder, and a numeric address is written to hosts.
    */
   public String commandForRc() throws IOException {
      return constructCommand(true);
   }

   private String constructCommand (boolean persistent) throws IOException {
      Log.debug(NetworkInterface.DEBUG_SUBSYS, 
		"constructCommand, mediatype=" + m_mediatype +
		" m_up=" + m_up);
      // All checks run before any part of the command is built, so an invalid field throws an
      // IOException and no command string is returned.
      checknull(m_iface, "iface");
      checkword(m_iface, "iface");
      checkword(m_addr, "addr");
      checkword(m_netmask, "netmask");
      checkword(m_broadcast, "broadcast");
      checkword(m_mtusize, "mtusize");
      checkword(m_mediatype, "mediatype");
      checkword(m_flowcontrol, "flowcontrol");
      checkword(m_partner, "partner");
      if (!isblank(m_addr) && persistent) {
	 makeAddrPersistentInEtcHosts();
      } 
      String rmt = getRealMediatype(m_mediatype);
      String cmd = "ifconfig " + m_iface;
      // A blank address is allowed only for a vif, whose command then carries no address word.
      if (isblank(m_addr)) {
	 if (!isVif()) {
	    Log.debug(NetworkInterface.DEBUG_SUBSYS, 
		      "constructCommand, returning null because no " +
		      "persistent address available");
	    throw new IOException("No persistent address available for " +
				  "interface=" + m_iface);
	 }
      } else if (isblank(m_addr) || 
		 (persistent && persistentAddrShouldBeMagic(m_iface))) {
	 cmd = cmd + " " + MAGICHOSTNAME + "-" + m_iface;
      } else {
	 cmd = cmd + " " + m_addr;
      }
      if (!isblank(m_netmask)) {
	 cmd = cmd + " " + "netmask " + m_netmask;
      }
      if (!isblank(m_broadcast)) {
	 cmd = cmd + " " + "broadcast " + m_broadcast;
      }
      // In persistent mode a value equal to its default (compared ignoring case) is omitted; the
      // live command always includes it.
      if (!isblank(rmt) && 
	  (!persistent || !isDefaultValue(ATT_MEDIATYPE, rmt))) {
	 cmd = cmd + " " + "mediatype " + rmt;
      }
      String mtusize_default = null;
      // When saving, mtusize is written only if a default exists and differs, e.g. default "1500":
      // "9000" gives " mtusize 9000" while "1500" is omitted. With no known default it is omitted
      // too.
      if (!isblank(m_mtusize) && 
	  (!persistent || 
	   (((mtusize_default=getDefaultMtusize(m_iface)) != null && 
	     !mtusize_default.equals(m_mtusize))))) {
	 cmd = cmd + " " + "mtusize " + m_mtusize;
      }
      // Wins values other than "on" or "off" add nothing.
      if (!isblank(m_wins) &&
	  (!persistent || !isDefaultValue(ATT_WINS, m_wins))) {
	 if (m_wins.equals("on")) {
	    cmd = cmd + " wins";
	 } else if (m_wins.equals("off")) {
	    cmd = cmd + " -wins";
	 }
      }
      if (!isblank(m_trusted) && 
	  (!persistent || !isDefaultValue(ATT_TRUSTED, m_trusted))) {
	 if (m_trusted.equals("on")) {
	    cmd = cmd + " trusted";
	 } else if (m_trusted.equals("off")) {
	    cmd = cmd + " untrusted";
	 }
      }
      // Added only when the status has a flowcontrol value; an empty field (not null) becomes
      // "flowcontrol none".
      if (hasFlowcontrol() && m_flowcontrol != null &&
	  (!persistent || !isDefaultValue(ATT_FLOWCONTROL, m_flowcontrol))) {
	 if (m_flowcontrol.equals("")) {
	    cmd = cmd + " flowcontrol none";
	 } else {
	    cmd = cmd + " flowcontrol " + m_flowcontrol;
	 }
      }
      if (!isblank(m_up)) {
	 if (m_up.equals("on") || m_up.equals("up")) {
	    cmd = cmd + " up";
	 } else if (m_up.equals("off") || m_up.equals("down")) {
	    cmd = cmd + " down";
	    // For the live command, down replaces everything built so far with "ifconfig <iface>
	    // down"; the rc line keeps the full settings followed by "down".
	    if (!persistent) {
	       cmd = "ifconfig " + m_iface + " down";
	    }
	 }
      }
      if (m_partner != null && !m_partner.equals("")) {
	 cmd = cmd + " " + "partner " + m_partner;
      } else {
	 // With no partner set, a non-empty partneraddr in the status means one is configured now, so
	 // "-partner" is appended; a registry error is only logged.
	 String partnerkey = STATUS_IF_PREFIX + m_iface +
	    "." + ATT_PARTNERADDR;
	 String v = null;
	 try {
	    v = Registry.get(partnerkey);
	    if ((v != null) && !v.equals("")) {
	       cmd = cmd + " " + "-partner";
	    }
	 } catch (IOException ioe) {
	    ONTAP.syslog(ONTAP.LOG_WARNING, "Unexcepted error getting " +
			 partnerkey + ": " + ioe.getMessage());
	 }
      }
      Log.debug(NetworkInterface.DEBUG_SUBSYS, 
		"constructCommand returns cmd=" + cmd);
      return cmd;
   }

   /** True if the host part of the address is based on MAGICHOSTNAME.
   */
   private boolean persistentAddrShouldBeMagic(String ifName) {
      // Blank, unreadable or backquoted saved address all give true, so an interface that has
      // never been saved is saved with the placeholder.
      String persistentIfAddr = null;
      try {
	 persistentIfAddr = Registry.get(OPTIONS_IF_PREFIX + 
					 ifName + "." + ATT_ADDR);
      } catch (IOException ioe) {
	 persistentIfAddr = null;
      }
      return (isblank(persistentIfAddr) || persistentIfAddr.startsWith("`"));
   }

   private void writeAddrToEtcHosts() throws IOException {
      // Only dotted-numeric addresses are written, under the name "<hostname>-<iface>" with the
      // host name read from options.system.hostname.
      if (isNumericAddress(m_addr)) {
	 String hostname = Registry.get(HOSTNAME_KEY);
	 EtcHosts.setHostAddr(m_addr, hostname + "-" + m_iface);
      }
   }

   private void makeAddrPersistentInEtcHosts() {
      // Errors are logged, not thrown, so constructCommand carries on building the rc line.
      try {
	 writeAddrToEtcHosts();
      } catch (IOException ioe) {
	 ONTAP.syslog(ONTAP.LOG_ERR, "Unexpected IOException trying " +
		      "to save addr=" + m_addr + " for " +
		      "interface=" + m_iface + " msg=" +
		      ioe.getMessage());
      }
   }
   
   /** Update local registry options.if values and update /etc/hosts
    */
   public String makePersistent () {
      Log.debug(NetworkInterface.DEBUG_SUBSYS, 
		"NetworkInterface.makePersistent start");
      // Order matters: the hosts entry and registry values come first, and commandForRc then reads
      // the just-saved addr to choose between the placeholder and the literal. The first failed
      // registry write stops the rest, but earlier writes stay.
      try {
	 writeAddrToEtcHosts();
	 if (persistentAddrShouldBeMagic(m_iface)) {
	    persistValue(m_iface, ATT_ADDR, MAGICHOSTNAME + "-" + m_iface);
	 } else {
	    persistValue(m_iface, ATT_ADDR, m_addr);
	 }
	 persistValue(m_iface, ATT_UP, m_up);
	 persistValue(m_iface, ATT_NETMASK, m_netmask);
	 persistValue(m_iface, ATT_BROADCAST, m_broadcast);
	 persistValue(m_iface, ATT_MTUSIZE, m_mtusize);
	 persistValue(m_iface, ATT_MEDIATYPE, m_mediatype);
	 persistValue(m_iface, ATT_TRUSTED, m_trusted);
	 persistValue(m_iface, ATT_WINS, m_wins);
	 persistValue(m_iface, ATT_PARTNER, m_partner);
	 persistValue(m_iface, ATT_FLOWCONTROL, m_flowcontrol);
      } catch (IOException ioe) {
	 return "Error while making attributes persistent: " + 
	    ioe.getMessage();
      }
      Log.debug(NetworkInterface.DEBUG_SUBSYS, 
		"Updating /etc/rc, m_up = " + m_up);
      String line = null;
      try { 
	 line = commandForRc();
      } catch (IOException ioe) {
	 return "Error while constructing command: " + ioe.getMessage();
      }
      Log.debug(NetworkInterface.DEBUG_SUBSYS,
		"Updating /etc/rc" + 
		", m_up=" + m_up + " line = " + line);
      try {
	 Log.debug(NetworkInterface.DEBUG_SUBSYS, "makePersistent, m_up=" +
		   m_up + " isCurrentlyUp=" + isCurrentlyUp());
	 // Unset m_up falls back to the live state; "on" or "up" means up.
	 boolean shouldBeUp = m_up != null ? 
	    (m_up.equals("on") || m_up.equals("up")) :
	    isCurrentlyUp();
	 EtcRc.setIfconfigLine(shouldBeUp, m_iface, line);
      } catch (Exception e) {
	 return "Error while updating /etc/rc: " + e.getMessage();
      }
      return null;
   }

   boolean isDefaultValue(String att, String val) {
      // The defaults key omits the interface name, so defaults are global. A missing default or a
      // read error means "not default".
      return isDefaultValue(m_iface, att, val);
   }

   boolean isDefaultValue(String ifName, String att, String val) {
      boolean isDefault = false;
      try {
	 String defkey = DEFAULTS_IF_PREFIX + att;
	 String defval = Registry.get(defkey);
	 Log.debug(NetworkInterface.DEBUG_DEFAULTS,
		   "isDefaultValue for att=" + att +
		   " val=" + val + 
		   " defkey=" + defkey +
		   " defval=" + defval);
	 if (defval != null) {
	    if (defval.equalsIgnoreCase(val)) {
	       isDefault = true;
	    }
	 }
      } catch (IOException ioe) {
	 isDefault = false;
      }
      Log.debug(NetworkInterface.DEBUG_DEFAULTS,
		"isDefaultValue for att=" + att +
		" returns " + isDefault);
      return isDefault;
   }

   public static String getDefaultMtusize(String ifName) {
      String mtusize = null;
      try {
	 // Read per interface from the status keys; an empty value becomes null so callers need one
	 // check.
	 mtusize = Registry.get(STATUS_IF_PREFIX + ifName + "." +
				ATT_DEFAULTMTUSIZE);
	 if ((mtusize != null) && (mtusize.equals(""))) {
	    mtusize = null;
	 }
      } catch (IOException ioe) {
	 mtusize = null;
      }
      return mtusize;
   }

   /** make a specific attribute persistent.
   */
   void persistValue (String ifName, String attrib, String val) 
   throws IOException {
      // Null leaves the registry untouched. A value equal to the default deletes the key so the
      // default applies; any other value is set, and a failed set is rethrown with the key and
      // value.
      if (val == null) { return; }
      String path = OPTIONS_IF_PREFIX + ifName + "." + attrib;
      if (isDefaultValue(attrib, val)) {
	 try {
	    Registry.delete(path);
	 } catch (IOException ioe) {
	    // probably doesn't exist in reg -- no matter as that is okay
	 }
      } else {
	 Log.debug("ifconfig", "makePersistent key=" + 
		   path + " val=" + val);
	 try {
	    Registry.set(path, val);
	 } catch (IOException ioe) {
	    throw new IOException("Unable to set registry value " +
				  "key=" + path + " to value=" + val);
	 }
      }
   }

   /** get value of an attribute
   */
   String getPersistentValue(String att) {
      String key = null;
      String val = null;
      try {
	 // The address is looked up in order: the hosts entry "<hostname>-<iface>" (blank counts as
	 // missing), the saved options addr, then the live status address. An IOException at any step,
	 // including reading the hostname, gives null without trying the rest.
	 if (att.equals(ATT_ADDR)) {
	    String hostname = Registry.get(HOSTNAME_KEY);
	    val = EtcHosts.getHostByName(hostname + "-" + m_iface);
	    if ((val != null) && (val.trim().equals(""))) {
	       val = null;
	    }
	    if (val == null) {
	       val = Registry.get(OPTIONS_IF_PREFIX + m_iface + "." + ATT_ADDR);
	    }
	    if (val == null) {
	       val = getCurrentAddr(m_iface);
	    }
	 } else {
	    key = OPTIONS_IF_PREFIX + m_iface + "." + att;
	    val = Registry.get(key);
	 }
      } catch (IOException ioe) {
	 val = null;
      }
      return val;
   }

   public String getCurrentValue(String attrib) {
      return getCurrentValue(m_iface, attrib);
   }

   private boolean hasFlowcontrol() {
      // A non-empty status flowcontrol value is the only test for whether flowcontrol is added to
      // commands.
      String v = getCurrentValue(ATT_FLOWCONTROL);
      if (v != null && !v.equals("")) {
	 return true;
      }
      return false;
   }

   /**
    * Null, empty and whitespace-only strings count as blank.
    */
   boolean isblank(String s) {
      if (s == null) {
	 return true;
      }
      s = s.trim();
      return (s.equals(""));
   }

   public static boolean isNumericAddress(String s) {
      if (s == null) {
	 return false;
      }
      s = s.trim();
      if (s.length() < 7) {
	 return false;
      }
      // only allow ddd.ddd.ddd.ddd
      int state = 0;
      try {
	 for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (Character.isDigit(c)) {
	       switch (state) {
	       case 0:
	       case 2:
	       case 4:
	       case 6:
		  ++state;
		  break;
	       case 1:
	       case 3:
	       case 5:
	       case 7:
		  break;
	       default:
		  // The exception only leaves the loop; the catch turns it into false.
		  throw new Exception();
	       }
	    } else if (c == '.') {
	       switch (state) {
	       case 1:
	       case 3:
	       case 5:
		  ++state;
		  break;
	       default:
		  throw new Exception();
	       }
	    } else { 
	       throw new Exception();
	    }
	 }
      } catch (Exception e) {
	 return false;
      }
      if (state == 7) {
	 return true;
      }
      return false;
   }

   /**
    * Reads nothing; every attribute stays null until a setter is called.
    */
   public NetworkInterface(String iface) {
      m_iface = iface;
   }

   /**
    * With loadFromPersistent true, each attribute is loaded from the hosts entry or registry
    * before any setter runs.
    */
   public NetworkInterface(String iface, boolean loadFromPersistent) {
      m_iface = iface;
      if (loadFromPersistent) {
	 fillFromPersistent();
      }
   }

}
