package netapp.util;

/**
 * Routines for dealing with SnapMirror
 */
public class SnapMirror {
    /**
     * Every method here sends a single snapmirror command through Utilities.doCmd and returns its
     * status. A missing argument returns status "2" without sending anything.
     */
    private static final String SM_COMMAND = "snapmirror";
    private static final String SM_ON_COMMAND = SM_COMMAND + " on";
    private static final String SM_OFF_COMMAND = SM_COMMAND + " off";
    private static final String SM_STATUS_COMMAND = SM_COMMAND + " status";
    private static final String SM_STATUS_LAST_COMMAND = SM_COMMAND + " status -last";
    private static final String SM_ABORT_COMMAND = SM_COMMAND + " abort";
    private static final String SM_STORE_COMMAND = SM_COMMAND + " store";
    private static final String SM_STORE_SHORT_COMMAND = SM_COMMAND + " store -short";
    private static final String SM_RETRIEVE_COMMAND = SM_COMMAND + " retrieve";
    private static final String SM_RETRIEVE_HEADER_COMMAND = SM_COMMAND + " retrieve -hdr";
    private static final String SM_CONTINUE_COMMAND = SM_COMMAND + " continue";

    /**
     * Enable or Disable SnapMirror
     *
     * @param enable An Enable is requested if TRUE, a Disable is requested if FALSE
     * @return API status object
     */
    public static ApiStatus setSnapMirrorEnable( boolean enable ) {

        ApiStatus l_Status = null;

        if ( enable )
            l_Status = Utilities.doCmd(SM_ON_COMMAND);
        else
            l_Status = Utilities.doCmd(SM_OFF_COMMAND);

        return l_Status;
    }

    /**
     * Abort a Transfer
     *
     * @param    a_sDestFiler - destination filer
     * @param    a_sDestVolume  - destination volume
     * @return API status object
     */
    public static ApiStatus abortTransfer( String a_sDestFiler, String a_sDestVolume ) {

        if ( Utilities.isNullOrBlank(a_sDestFiler) )
            return new ApiStatus( "2", "No destination filer provided for abort" );

        if ( Utilities.isNullOrBlank(a_sDestVolume) )
            return new ApiStatus( "2", "No destination volume provided for abort" );

        StringBuffer l_sCmd = new StringBuffer( SM_ABORT_COMMAND );
        // Filer and volume are trimmed and joined as filer:volume, e.g. (" f1 ", "vol0") gives
        // "snapmirror abort f1:vol0".
        l_sCmd.append(" ").append(a_sDestFiler.trim()).append(":").append(a_sDestVolume.trim());
        return Utilities.doCmd( l_sCmd.toString() );

    }

    /**
     * Start a Tape Transfer
     *
     * @param    a_sVolume  - destination volume
     * @param    a_sSetList - tape set list
     * @param    a_bShort   - use the short version
     * @return API status object
     */
    public static ApiStatus startTapeTransfer( String a_sVolume, String a_sSetList, boolean a_bShort ) {

        if ( Utilities.isNullOrBlank(a_sVolume) )
            return new ApiStatus( "2", "No destination volume provided for tape transfer" );

        if ( Utilities.isNullOrBlank(a_sSetList) )
            return new ApiStatus( "2", "No tape list provided for tape transfer" );

        // The -short form replaces plain store. The two are never combined.
        String l_sCmd = "";
        if ( a_bShort )
            l_sCmd = SM_STORE_SHORT_COMMAND;
        else
            l_sCmd = SM_STORE_COMMAND;

        
        // Volume and set list are appended untrimmed, each after a single space, e.g. "snapmirror
        // store vol0 t1".
        l_sCmd += " " + a_sVolume + " " + a_sSetList;
        return Utilities.doCmd( l_sCmd );

    }

    /**
     * Retrieve From Tape
     *
     * @param    a_sVolume  - destination volume
     * @param    a_sSetList - tape set list
     * @param    a_bHeader - use the -hdr option
     * @return API status object
     */
    public static ApiStatus retrieveFromTape( String a_sVolume, String a_sSetList, boolean a_bHeader ) {

        if ( Utilities.isNullOrBlank(a_sVolume) )
            return new ApiStatus( "2", "No destination volume provided for tape retrieval" );

        if ( Utilities.isNullOrBlank(a_sSetList) )
            return new ApiStatus( "2", "No tape list provided for tape retrieval" );

        String l_sCmd = "";

        // When a_bHeader is true, -hdr replaces the plain retrieve command.
        if ( a_bHeader )
            l_sCmd = SM_RETRIEVE_HEADER_COMMAND;
        else
            l_sCmd = SM_RETRIEVE_COMMAND;

        l_sCmd += " " + a_sVolume + " " + a_sSetList;
        return Utilities.doCmd( l_sCmd );

    }

    /**
     * Continue a Tape Transfer
     *
     * @param    a_sVolume  - destination volume
     * @return API status object
     */
    public static ApiStatus continueTapeTransfer( String a_sVolume ) {

        if ( Utilities.isNullOrBlank(a_sVolume) )
            return new ApiStatus( "2", "No destination volume provided for tape transfer continuation" );

        String l_sCmd = SM_CONTINUE_COMMAND + " " + a_sVolume;
        return Utilities.doCmd( l_sCmd );

    }
}
