package netapp.servlets.admin.obj;

import netapp.servlets.util.ApiObject;
import netapp.servlets.util.RequiredParameterException;
import netapp.util.ApiStatus;
import netapp.util.CIFS;
import netapp.util.CIFSShares;
import netapp.util.Pairs;

/**
 * Servlet for CIFS shares
 */
public class cifsshare extends ApiObject
{
  // some parameter constants (all lower case)
  private final String
    SHARENAME_PARAM   = "sharename",
    PATHNAME_PARAM    = "pathname",
    DESCRIPTION_PARAM = "description",
    MAXUSERS_PARAM    = "maxusers",
    FORCEGROUP_PARAM  = "forcegroup",
    ACLUSER_PARAM     = "user",
    ACLRIGHTS_PARAM   = "rights",
    USEGROUP_PARAM    = "usegroup";

  // error messages
  private static final String CIFS_UNAVAILABLE = "Unable to access CIFS Services";

  // get your CIFS instance
  private final CIFSShares currentCIFS = CIFS.getInstance();

  // single inputs
  private String getShareName()
  {
    String retval = null;
    try {
      // Each single-input getter records a missing or blank parameter through error() and returns
      // null. Callers test for null and then report their own status-4 message.
      retval = getNonBlankParameter(SHARENAME_PARAM);
    } catch (RequiredParameterException rpe) {
      error("Missing a required parameter: " + rpe.getMessage());
    }
    return retval;
  }
  private String getPathName()
  {
    String retval = null;
    try {
      retval = getNonBlankParameter(PATHNAME_PARAM);
    } catch (RequiredParameterException rpe) {
      error("Missing a required parameter: " + rpe.getMessage());
    }
    return retval;
  }
  private String getACLUser()
  {
    String retval = null;
    try {
      retval = getNonBlankParameter(ACLUSER_PARAM);
    } catch (RequiredParameterException rpe) {
      error("Missing a required parameter: " + rpe.getMessage());
    }
    return retval;
  }
  private String getACLRights()
  {
    String retval = null;
    try {
      retval = getNonBlankParameter(ACLRIGHTS_PARAM);
    } catch (RequiredParameterException rpe) {
      error("Missing a required parameter: " + rpe.getMessage());
    }
    return retval;
  }

  // operations
  public void createShareAction()
  {
    ApiStatus apistat; // retainable object to simplify error handling
    String sharename = null; // primary object name
    String mountpoint = null; // possibility exists for failure

    //note that the default is an error status, assuming failure
    apistat = new ApiStatus("4", CIFS_UNAVAILABLE);
    addDebugOutput();
    addInputParametersToOutput();

    // parameters to create a CIFS share
    sharename = getShareName();
    // The required sharename and pathname are checked before any optional property is read. A
    // request missing either one ends here and never reaches CIFS.
    if ( sharename == null )
    {
      handleApiResult(
	new ApiStatus("4", "No Share Name Provided for Share Creation")
	,null);
      return;
    }
    mountpoint = getPathName();
    if ( mountpoint == null )
    {
      handleApiResult(
	new ApiStatus("4", "No Mount Point Provided for Share Creation")
	,null);
      return;
    }
    // so at least the parameters are useful
    Pairs props = new Pairs();
    // Optional properties are set only when present. An empty value is not null, so it is still
    // set and forwarded.
    String tmpstr = getParameter(DESCRIPTION_PARAM);
    if ( tmpstr != null )
    {
      // Request names are mapped to the CIFS property keys here. The same mapping is repeated in
      // modifyShareAction and must stay in step.
      props.set("CIFSDescription", tmpstr);
    }
    tmpstr = getParameter(MAXUSERS_PARAM);
    if ( tmpstr != null )
    {
      props.set("CIFSMaxUsers", tmpstr);
    }
    tmpstr = getParameter(FORCEGROUP_PARAM);
    if ( tmpstr != null )
    {
      props.set("CIFSForceGroup", tmpstr);
    }
    // shall we go on?
    if ( currentCIFS != null )
    {
      // this can do a lot of things, but we want to know if it was a success
      apistat = currentCIFS.createShare(sharename, mountpoint, props);
    }

    handleApiResult(apistat, "Share: " + sharename + " created");
  }

  public void modifyShareAction()
  {
    ApiStatus apistat; // retainable object to simplify error handling
    String sharename = null; // primary object name

    //note that the default is an error status, assuming failure
    apistat = new ApiStatus("4", CIFS_UNAVAILABLE);
    addDebugOutput();
    addInputParametersToOutput();

    // parameters to modify a CIFS share (same as Create)
    sharename = getShareName();
    if ( sharename == null )
    {
      handleApiResult(
	new ApiStatus("4", "No Share Name Provided for Modification")
	,null);
      return;
    }
    // so at least the parameters are useful
    Pairs props = new Pairs();
    // Same property mapping as createShareAction. Only the share name is required, so a request
    // with no optional parameters sends an empty Pairs.
    String tmpstr = getParameter(DESCRIPTION_PARAM);
    if ( tmpstr != null )
    {
      props.set("CIFSDescription", tmpstr);
    }
    tmpstr = getParameter(MAXUSERS_PARAM);
    if ( tmpstr != null )
    {
      props.set("CIFSMaxUsers", tmpstr);
    }
    tmpstr = getParameter(FORCEGROUP_PARAM);
    if ( tmpstr != null )
    {
      props.set("CIFSForceGroup", tmpstr);
    }
    // shall we go on?
    if ( currentCIFS != null )
    {
      // this provides success/failure scenarios
      apistat = currentCIFS.modifyShare(sharename, props);
    }

    handleApiResult(apistat, "Share: " + sharename + " modified");
  }

  public void deleteShareAction()
  {
    ApiStatus apistat; // retainable object to simplify error handling
    String sharename = null; // primary object name

    //note that the default is an error status, assuming failure
    apistat = new ApiStatus("4", CIFS_UNAVAILABLE);
    addDebugOutput();
    addInputParametersToOutput();

    // parameter to delete a CIFS share
    sharename = getShareName();

    // shall we go on?
    if ( currentCIFS != null )
    {
      // this provides success/failure scenarios
      apistat = currentCIFS.deleteShare(sharename);
    }

    handleApiResult(apistat, "Share: " + sharename + " deleted");
  }

  public void modifyAccessAction()
  {
    ApiStatus apistat; // retainable object to simplify error handling
    String sharename = null; // primary object name

    //note that the default is an error status, assuming failure
    apistat = new ApiStatus("4", CIFS_UNAVAILABLE);
    addDebugOutput();
    addInputParametersToOutput();

    // parameters to modify a CIFS share ACL entry
    sharename = getShareName();
    if ( sharename == null )
    {
      handleApiResult(
	new ApiStatus("4", "No Share Name Provided for Access Modification")
	,null);
      return;
    }
    // other parameter details
    String aclusername = getACLUser();
    if ( aclusername == null )
    {
      handleApiResult(
	new ApiStatus("4", "No User Name Provided for Access Modification")
	,null);
      return;
    }
    String aclrights = getACLRights();
    if ( aclrights == null )
    {
      handleApiResult(
	new ApiStatus("4", "No User Rights Provided for Access Modification")
	,null);
      return;
    }
    // then the optional parameter(s)
    boolean isGroup = false; // any non-empty value means use group
    // The flag is set by presence alone. Any non-empty value, including "false" or "0", selects a
    // group, while an absent or empty value means a user.
    String tmpstr = getParameter(USEGROUP_PARAM);
    if ( tmpstr != null && tmpstr.length() > 0 )
    {
      isGroup = true;
    }

    // shall we go on?
    if ( currentCIFS != null )
    {
      // this can do a lot of things, but we want to know if it was a success
      apistat = currentCIFS.modifyShareAccess(sharename, aclusername, aclrights, isGroup);
    }

    handleApiResult(apistat, "Share: " + sharename + " ACL entry: "
		    + aclusername + " changed to: " + aclrights);
  }

  public void deleteAccessAction()
  {
    ApiStatus apistat; // retainable object to simplify error handling
    String sharename = null; // primary object name

    //note that the default is an error status, assuming failure
    apistat = new ApiStatus("4", CIFS_UNAVAILABLE);
    addDebugOutput();
    addInputParametersToOutput();

    // parameters to delete a CIFS share ACL entry
    sharename = getShareName();
    if ( sharename == null )
    {
      handleApiResult(
	new ApiStatus("4", "No Share Name Provided for Access Deletion")
	,null);
      return;
    }
    // other parameter details
    String aclusername = getACLUser();
    if ( aclusername == null )
    {
      handleApiResult(
	new ApiStatus("4", "No User Name Provided for Access Deletion")
	,null);
      return;
    }
    // then the optional parameter(s)
    boolean isGroup = false; // any non-empty value means use group
    // Same presence rule as modifyAccessAction: any non-empty value selects a group.
    String tmpstr = getParameter(USEGROUP_PARAM);
    if ( tmpstr != null && tmpstr.length() > 0 )
    {
      isGroup = true;
    }

    // shall we go on?
    if ( currentCIFS != null )
    {
      // this can do a lot of things, but we want to know if it was a success
      apistat = currentCIFS.deleteShareAccess(sharename, aclusername, isGroup);
    }

    handleApiResult(apistat, "Share: " + sharename + " ACL entry: "
		    + aclusername + " deleted");
  }
} // class cifsshare
