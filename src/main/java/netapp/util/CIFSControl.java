package netapp.util;

/**
 * CIFSControl is an interface that defines the set of methods
 * that allow programmatic control of the CIFS service.
 * @SeeAlso(Class=CIFS,CIFSShares)
 * @UserControl
 */
public interface CIFSControl {
    /**
     *  Start the CIFS file sharing services.
     * @param None
     * @return ApiStatus 0(Command sucessfully issued) 4(Filer Error)
     * @UserControl
     */
    ApiStatus startCIFS();

    /**
     *  Stop the CIFS file sharing services immediately
     * @param None
     * @return ApiStatus 0(Command sucessfully issued) 4(Filer Error).
     * @UserControl
     */
    ApiStatus shutdownCIFS();


    /**
     *  Stop the CIFS file sharing services. This method is asynchronous. It
     *  returns immediately with the status of the command. To determine
     *  when the stoping is complete (or to abort the operation)
     *  additional commands must be sent to the filer.
     * @param delay shutdown delay passed to the terminate command
     * @return ApiStatus 0(Command sucessfully issued) 4(Filer Error).
     * @example
     * NetApp filer=new Netapp("filer.example","203.0.113.4","commandline","<password>",
     *                            "telnet");
     * CIFS cifs=CIFS.getInstance();
     * try{
     *   status=cifs.shutdownCIFS(delay);
     * }catch(NetAPIError e){
     *
     * };
     * status=cifs.abortCIFSShutdown((String)status.getData());
     * if (!status.getStatus().equals(status.SUCCESS)){
     *
     *            // An error occured, retry
     *            status=cifs.shutdownCIFS(delay);
     *            if (!status.getStatus().equals(status.SUCCESS)) {
     *                //must be a real error
     *            }
     *            else{
     *                 // good, keep going
     *            }
     *        }
     * @UserControl
     */
    ApiStatus shutdownCIFS(int delay);


    /**
     *  Stop the CIFS file sharing services, appending shutdownArgs to the
     *  terminate command when it is not null.
     */
    ApiStatus shutdownCIFS(int delay, String shutdownArgs);

    /**
     *  Stops an in progress CIFS shutdown, for example one that was
     *  issued with a non zero delay.
     * @param shutdownID Returned data field from shutdownCIFS
     * @return ApiStatus 0(Task deleted or not found) 2(No shutdown ID provided)
     *                   4(Task still active)
     *
     */
    ApiStatus abortCIFSShutdown(String shutdownID);
}
