package netapp.util;

/**
 * CIFSShares is an interface that supports creation, modification,
 * and deletion of CIFS shared directories.
 * @UserControl
 *
 * @SeeAlso(Class=CIFS,CIFSControl)
 */
public interface CIFSShares {

    /**
     * Create a CIFS share.
     * @param shareName A string containing the name that clients will see.
     *                  This name is usually distinct from the actual path in the
     *                  filesystem
     * @param fsPath    A string containing the file system path of the shared
     *                  directory.
     * @param attributes
     *                  contains any or all of the pairs names as defined
     *                  by the CIFS class. see:
     *<pre>
     *                  CIFS_DESC_PARAM_NAME
     *                  CIFS_MAXUSERS_PARAM_NAME
     *                  CIFS_FORCEGROUP_PARAM_NAME
     *</pre>
     *
     * @return ApiStatus
     *              0(Create Successful)
     *              2(Argument Error)
     *              4(Filer error)
     * @UserControl
     */
     ApiStatus createShare(String shareName,String fsPath,Pairs attributes);


     /**
     * Modify an existing CIFS share.
     * @param shareName A string containing the name that clients will see.
     *                  This name is usually distinct from the actual path in the
     *                  filesystem
     * @param updates   Contains any and all parameters for the pairs object. See
     *              <p>
     *                  CIFS_DESC_PARAM_NAME
     *                  CIFS_MAXUSERS_PARAM_NAME
     *                  CIFS_FORCEGROUP_PARAM_NAME
     * @return ApiStatus
     *                  0(Modify Successful)
     *                  2(Argument Error)
     *                  4(Filer Error)
     */
    ApiStatus modifyShare(String shareName,Pairs updates);


     /**
     * Delete an existing CIFS share.
     * @param shareName A string containing the name that clients will see.
     *
     * @return ApiStatus    0(Delete Successful)
     *                      2(Argument Error)
     *                      4(Filer Error)
     */
     ApiStatus deleteShare(String shareName);

    /**
     * Modify a CIFS share's access privileges.
     * @param shareName A string containing the name that clients will see.
     * @param userGroupName A string display name of the user or group entry
     * @param rights A string in the notation: [+|-][perm][perm...]
     *               where perm can be:
     *<pre>
     *                  C - Change permission
     *                  R - Read permission
     *                  F - Full control permission
     *                  N - No access permission
     *</pre>
     *               + sets the specified rights
     *               - clears the specified rights
     *               F supresses + or -
     *               if rights contains N, all other rights are ignored
     * @param isGroup should be true if user is really a group;
     *
     * @return ApiStatus    0(Access rights successfully changed)
     *                      2(Argument Error)
     *                      4(Filer Error)
     */

    ApiStatus modifyShareAccess(String shareName,String userGroupName,String rights,boolean isGroup);


    /**
     * Delete specific access privileges for a user from a CIFS share
     * @param shareName A string containing the name that clients will see.
     * @param userGroupName A string display name of the user or group entry
     * @param isGroup should be true if user is really a group;
     */
    ApiStatus deleteShareAccess(String shareName,String userGroupName,boolean isGroup);
}
