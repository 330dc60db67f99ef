/*
 * Runs one command through ONTAP.systemGrab at advanced shell privilege on its own thread, after
 * first sleeping the given number of seconds.
 */
package netapp.servlets.admin.obj;

import netapp.util.Log;
import netapp.util.ONTAP;

class AsynchronousCommandThread extends Thread
{
    String cmd;
    int delay;
    public void run(){
        Log.debug("admin", "AsynchronousCommandThread starts");
        // An interrupt only cuts the wait short, and the command still runs.
        try{Thread.currentThread().sleep(delay*1000); } 
        catch(InterruptedException ex){ }
        Log.debug("admin", "AsynchronousCommandThread executing cmd="+cmd);
        ONTAP.systemGrab(cmd, ONTAP.SH_PRIV_ADVANCED);
    }
    public AsynchronousCommandThread(String cmd, int delay)
    {
        this.cmd = cmd;
        this.delay = delay;
    }
}
