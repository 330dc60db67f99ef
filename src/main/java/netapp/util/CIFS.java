/*
 * Builds and runs filer shell commands that start and stop the CIFS service and add, change or
 * delete shares and their access entries. Each share or access method checks its inputs, returning
 * an ApiStatus with code "2" when a required value is blank. It then assembles a command with each
 * share name, path and option value wrapped by quoteString, and passes it to doSGMLCmd, which
 * converts it to SGML and runs it through Utilities. Start and shutdown first consult isRunning,
 * which reads a registry value. Shutdown runs as a CommandTask whose ID is returned so it can
 * later be handed to abortCIFSShutdown.
 */
package netapp.util;

import java.io.IOException;

/**
 * CIFS is a singleton class that provides
 * programmatic control of CIFS functionality, such as
 * starting and stopping CIFS sessions, and managing CIFS
 * shares.
 * @UserControl
 */
public final class CIFS implements CIFSControl, CIFSShares {
    /**
     * Created eagerly when the class loads; with the private constructor below, this is the only
     * instance getInstance ever returns.
     */
    private static final CIFS self = new CIFS();

    public static CIFS getInstance(){
        return self;
    }

    /**
     * The parameter-name constants are the keys createShare and modifyShare look up in the Pairs
     * argument. isRunning treats the registry value as running only when it equals "2".
     */
    public static final String
        CIFS_REG_cifsIsEnabled = "snmp.1.3.6.1.4.1.789.1.7.1.1.0",
        CIFS_REG_running = "2",
        CIFS_REG_licensed = "1",
        CIFS_REG_unlicensed = "0",

        CIFS_DESC_PARAM_NAME = "CIFSDescription",
        CIFS_MAXUSERS_PARAM_NAME = "CIFSMaxUsers",
        CIFS_FORCEGROUP_PARAM_NAME = "CIFSForceGroup",
        CIFS_USER_PARAM_NAME = "CIFSUser",
        CIFS_RIGHTS_PARAM_NAME = "CIFSRights";

    /**
     * The add, delete and change commands put the encoding command before the shares command,
     * separated by ";", so both run in one shell line. The access commands carry no such prefix.
     */
    private static final String
        /**
          * makes sure that any route characters are converted to SGML
          * in the output.
          * This command string can be used with doCmd or doCmdAndCheckReturn
          */
        CIFS_COMMAND_ENCODING="stty encoding sgml",

        CIFS_COMMAND="cifs",
        CIFS_SHUTDOWN_COMMAND=CIFS_COMMAND + " terminate",
        CIFS_START_COMMAND=CIFS_COMMAND + " restart",
        CIFS_TIMED_SHUTDOWN_FLAG="-t",
        CIFS_SHUTDOWN_RETURN_STRING="CIFS local server is shutting down",
        CIFS_START_RETURN_STRING="CIFS local server is running",

        CIFS_SHARES_COMMAND=CIFS_COMMAND + " shares",
        CIFS_SHARES_ADD_COMMAND = CIFS_COMMAND_ENCODING + " ; " +
                                                CIFS_SHARES_COMMAND + " -add",
        CIFS_SHARES_DELETE_COMMAND=CIFS_COMMAND_ENCODING + " ; " +
                                                CIFS_SHARES_COMMAND + " -delete",
        CIFS_SHARES_CHANGE_COMMAND=CIFS_COMMAND_ENCODING + " ; " +
                                                CIFS_SHARES_COMMAND + " -change",
        CIFS_DESCRIPTION_FLAG="-comment",
        CIFS_NODESCRIPTION_FLAG="-nocomment",
        CIFS_MAXUSERS_FLAG="-maxusers",
        CIFS_NOMAXUSERS_FLAG="-nomaxusers",
        CIFS_FORCEGROUP_FLAG="-forcegroup",
        CIFS_NOFORCEGROUP_FLAG="-noforcegroup",
        CIFS_ACCESS_COMMAND=CIFS_COMMAND + " access",
        CIFS_ACCESS_DELETE_COMMAND=CIFS_COMMAND + " access -delete",
        CIFS_GROUP_FLAG="-g",
        CIFS_QUOTE="\"";

    /**
      * determine whether CIFS is Installed and/or Enabled.
      * @return returns TRUE is the NetApp Filer is licensed and running CIFS
      */
      public boolean isRunning(){
        // Stays null if the registry read throws, and isRunning then reports false rather than
        // passing on the IOException.
        String value = null;
        try{
            value = Registry.get(CIFS_REG_cifsIsEnabled);
        }catch(IOException e){}

        return ((value != null) &&
                    value.equalsIgnoreCase(CIFS_REG_running));
      }


    /**
      * encloses a string in quotes, for use in parameter passing to Unix commands.
      * @param item string to be enclosed in quotes
      */
    private static final String quoteString(String item){
        // A quote in the string ends the quoting, stands in single quotes, and the quoting starts again
        if (item != null)
            item = item.replace(CIFS_QUOTE, CIFS_QUOTE + "'" + CIFS_QUOTE + "'" + CIFS_QUOTE);
        // Worked example: ab"c becomes "ab"'"'"c", closing the double quotes, emitting a
        // single-quoted quote and reopening. A null item is not replaced and concatenates as the
        // text null inside quotes.
        return (CIFS_QUOTE + item + CIFS_QUOTE);
    }


    /**
      * runs a shell command after converting it to SGML encoding.
      */
    private static final ApiStatus doSGMLCmd(String item){
        // The whole command is converted, including the encoding prefix and the quoted arguments,
        // before Utilities runs it.
        return Utilities.doCmd(UTF8.UnicodetoSGML(item));
    }

    public ApiStatus startCIFS(){
        // Starting an already running service is reported as success with code "0" rather than as
        // an error.
        if (isRunning())
            /*
             * Nothing to do here; it's already running
             */
            return new ApiStatus("0","CIFS services already running");
        else
            return Utilities.doCmdAndCheckReturn(CIFS_START_COMMAND,CIFS_START_RETURN_STRING);
    }

    public ApiStatus shutdownCIFS(){
        // A delay of 0 still goes through the timed path below, so the command gets "-t 0".
        return shutdownCIFS(0,null); // no delay, no arguments
    }

    public ApiStatus shutdownCIFS(int delay){
        return shutdownCIFS(delay,null);
    }

    public ApiStatus shutdownCIFS(int delay,String shutdownArgs ){
        String command=null;
        CommandTask task = null;

        // A stopped service is a success with code "0", and no task is created.
        if (!isRunning())
            return new ApiStatus("0","CIFS Services are not running");

        command = CIFS_SHUTDOWN_COMMAND;

        // shutdownArgs is appended as given, not passed through quoteString.
        if (shutdownArgs != null)
            command += " " + shutdownArgs;

        // Negative delays fall through to the code "2" result below. Example: delay 30 with no
        // extra arguments gives "cifs terminate -t 30".
        if (delay >= 0){
            command = command +  " " + CIFS_TIMED_SHUTDOWN_FLAG + " " + delay;
            task=new CommandTask(command,CIFS_SHUTDOWN_RETURN_STRING);

            // On success the message field carries the task ID, not text, and callers need it for
            // abortCIFSShutdown.
            return ((task == null) ?
                    new ApiStatus("4","Unable to create shutdown task for: " + command) :
                    new ApiStatus("0", task.getID()));

        }

        return new ApiStatus("2","Delay time should be >= 0");

    }

    public ApiStatus abortCIFSShutdown(String shutdownID){
        if (Utilities.isNullOrBlank(shutdownID))
           return new ApiStatus("2","No Shutdown ID provided");

        // stop the shutdown command thread
        CommandTask.abortTask(shutdownID);

        try{
            // Pauses one second between the abort request and deleting the task record; an
            // interruption just ends the wait early.
            Thread.sleep(1000);
        } catch (Exception e){}

        // The status of deleting the task is what the caller gets back, not that of the abort.
        return CommandTask.deleteTask(shutdownID);
    }

    public ApiStatus createShare(String shareName, String fsPath, Pairs args){

        String command;
        String arg;

        if (Utilities.isNullOrBlank(shareName))
            return new ApiStatus("2","No share name provided for creation");

        if (Utilities.isNullOrBlank(fsPath))
            return new ApiStatus("2","No path provided for share creation");

        // An absent or empty Pairs is swapped for an empty one so the lookups below need no null
        // checks and simply add no flags.
        if (args == null || args.getNamesVector().size() <= 0)
            args = new Pairs();

        // Example: share docs at /vol/vol0/docs with description Team files gives: stty encoding
        // sgml ; cifs shares -add "docs" "/vol/vol0/docs" -comment "Team files".
        command = CIFS_SHARES_ADD_COMMAND + " " + quoteString(shareName) +
            " " + quoteString(fsPath);

        arg = args.get(CIFS_DESC_PARAM_NAME);
        // Blank option values are skipped here, unlike modifyShare, where an empty value clears
        // the setting.
        if (!Utilities.isNullOrBlank(arg))
            command +=  " " + CIFS_DESCRIPTION_FLAG + " " + quoteString(arg);

        arg = args.get(CIFS_MAXUSERS_PARAM_NAME);
        if (!Utilities.isNullOrBlank(arg))
            command += " " + CIFS_MAXUSERS_FLAG + " " + quoteString(arg);

        arg = args.get(CIFS_FORCEGROUP_PARAM_NAME);
        if (!Utilities.isNullOrBlank(arg))
            command += " " + CIFS_FORCEGROUP_FLAG + " " + quoteString(arg);

        return doSGMLCmd(command);
    }


    public ApiStatus modifyShare(String shareName, Pairs args){

        String command;
        String arg;
        boolean argChange = false;

        if (Utilities.isNullOrBlank(shareName))
            return new ApiStatus("2","No share name provided for modification");

        // No parameters counts as success with code "0", and no command is run.
        if (args == null || args.getNamesVector().size() <= 0)
            return new ApiStatus("0","No parameters were provided for modification");

        command = CIFS_SHARES_CHANGE_COMMAND + " " + quoteString(shareName);

        arg = args.get(CIFS_DESC_PARAM_NAME);
        // A null value leaves the setting unchanged, while an empty string emits the matching -no
        // flag to clear it. The same rule holds for all three options.
        if (arg != null){
            argChange = true;
            if (arg.length() > 0)
               command +=  " " + CIFS_DESCRIPTION_FLAG + " " + quoteString(arg);
            else
               command += " " + CIFS_NODESCRIPTION_FLAG;
        }


        arg = args.get(CIFS_MAXUSERS_PARAM_NAME);
        if (arg != null){
            argChange = true;
            if (arg.length() > 0)
                command += " " + CIFS_MAXUSERS_FLAG + " " + quoteString(arg);
            else
                command += " " + CIFS_NOMAXUSERS_FLAG;
        }

        arg = args.get(CIFS_FORCEGROUP_PARAM_NAME);
        if (arg != null){
            argChange = true;
            if (arg.length() > 0)
                command += " " + CIFS_FORCEGROUP_FLAG + " " + quoteString(arg);
            else
                command += " " + CIFS_NOFORCEGROUP_FLAG;
        }

        // If every looked-up option was null, argChange stays false and nothing is sent to the
        // filer, even though args was not empty.
        if (argChange)
            return doSGMLCmd(command);
        else
            return new ApiStatus("0","No changes to be done");
    }


    public ApiStatus deleteShare(String shareName){
        if (Utilities.isNullOrBlank(shareName))
            return new ApiStatus("2","No share name provided for deletion");

        return doSGMLCmd(CIFS_SHARES_DELETE_COMMAND + " " + quoteString(shareName));
    }

    public ApiStatus modifyShareAccess(String shareName,String userGroupName,
                            String rights, boolean isGroup){

        String command;

        if (Utilities.isNullOrBlank(shareName))
            return new ApiStatus("2","No share name provided for access modification");

        if (Utilities.isNullOrBlank(userGroupName))
            return new ApiStatus("2","No user/group name provided for access modification");

        if (Utilities.isNullOrBlank(rights))
            return new ApiStatus("2","No access input provided for access modification");

        command = CIFS_ACCESS_COMMAND + " " + quoteString(shareName);

        // The -g flag must come between the share name and the user or group name. Example: cifs
        // access "docs" -g "staff" "Full Control".
        if (isGroup)
            command += " " + CIFS_GROUP_FLAG;

        // rights is passed quoted but unchanged; its allowed values are left to the filer command.
        command += " " + quoteString(userGroupName) + " " + quoteString(rights);

        return doSGMLCmd(command);
    }

    public ApiStatus deleteShareAccess(String shareName,String userGroupName,
                                        boolean isGroup){

        String command;

        if (Utilities.isNullOrBlank(shareName))
            return new ApiStatus("2","No share name provided for access deletion");

        if (Utilities.isNullOrBlank(userGroupName))
            return new ApiStatus("2","No user name provided for access deletion");

        // Same argument order as modifyShareAccess, minus the rights value.
        command = CIFS_ACCESS_DELETE_COMMAND + " " + quoteString(shareName);

        if (isGroup)
            command += " " + CIFS_GROUP_FLAG;

        command += " " + quoteString(userGroupName);

        return doSGMLCmd(command);
    }

    private CIFS(){
        // Hide the constructor
    }

}
