package netapp.servlets.admin;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import netapp.util.ONTAP;

public class RebootThread
extends Thread
{
    private int _delay;
    private Vector _fileList;
    private String _fileExt;

    public void setDelay(int s)
    {
        _delay = s;
    }

    //
    // With this call the admin can rename the files from the specified
    // list from *.ext to *.
    //

    public void setFileList(Vector v, String ext)
    {
        // The list holds base paths as Strings; each one is paired with base + "." + ext.
        _fileList = v;
        _fileExt = ext;
    }

    public void run()
    {
        // A negative delay disables the thread entirely: no renaming and no reboot.
        if(_delay >= 0)
        {
            boolean abort = false;
            // Wait a couple of seconds, then pull the plug.
            try
            {
                Thread t = Thread.currentThread();
                // The delay is in seconds; e.g. the default 5 sleeps 5000 ms. An interrupted sleep
                // still goes on to the rename and reboot.
                t.sleep(_delay * 1000);
            }
            catch(Exception e)
            {
            }

            //
            // If we've been given a file list, rename the *.ext files
            // in that list back to their base names.
            //

            if(_fileList != null)
            {
                for(Enumeration e=_fileList.elements();e.hasMoreElements();)
                {
                    String base = (String)e.nextElement();
                    String ren = base + "." + _fileExt;
                    File fb = new File(base);
                    File fr = new File(ren);
                    // A base file is replaced only when its .ext counterpart exists.
                    if(fr.exists())
                    {
			if(fb.exists())
			    fb.delete();
			fr.renameTo(fb);
                    }
                    else
                    {
			ONTAP.syslog(ONTAP.LOG_ERR,
				"Failed to locate system file " + ren +
				". Someone may have accidentally " +
				"deleted it. Please re-install " +
				"the software package. " +
				"Reboot is aborted.");
                        // One missing file stops the loop and cancels the reboot, but files
                        // renamed earlier in the list stay renamed.
                        abort = true;
                        break;
                    }
                }
            }

            if(!abort)
                ONTAP.system("reboot");
        }
    }

    public RebootThread()
    {
        this(5);
    }

    public RebootThread(int delay)
    {
        _delay = delay;
        _fileList = null;
        _fileExt = null;
    }
}
