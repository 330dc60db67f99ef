package netapp.servlets.admin;

class TunnelSessionTimeout extends Thread
{
    static final int TIME_TO_SLEEP_MS = 15000;
    static final int TIME_TO_EXPIRE_MS = 45000;
    static final int CONTROL_D = 4;
    TunnelSession _ts;
    int _timeToExpireMS;

    void reset()
    {
        _timeToExpireMS = TIME_TO_EXPIRE_MS;
    }

    public void run()
    {
        // Counts down in 15 s steps: 45000 ms gives three sleeps, so an idle session ends 45 to 60
        // s after the last reset.
        while(_timeToExpireMS > 0)
        {
            _timeToExpireMS -= TIME_TO_SLEEP_MS;
            try
            {
                Thread.sleep(TIME_TO_SLEEP_MS);
            }
            catch(Exception e)
            {
                // An interruption ends the wait early, and ^D is still sent.
                break;
            }
        }

        //
        // If we make it out of the loop, then we've timed out or been
        // interrupted.  We'll send a ^D to the underlying shell and that
        // will kill the process.
        //

        try
        {
            byte[] b = new byte[1];
            // Byte 4 is ASCII control-D, end of input for the shell.
            b[0] = CONTROL_D;
            _ts._telnetSession.sendStdin(b);    
        }
        catch(Throwable t)
        {
            // Do nothing
        }
    }

    TunnelSessionTimeout(TunnelSession ts)
    {
        _ts = ts;
        reset();
    }
}
