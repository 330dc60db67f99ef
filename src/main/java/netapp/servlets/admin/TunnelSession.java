package netapp.servlets.admin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.util.Base64;
import netapp.util.TelnetClient;
import netapp.util.TelnetSession;

class TunnelSession implements TelnetClient
{
    /**
     * Ports of all live sessions, shared by concurrent requests; TelnetTunnel forwards input only
     * to a port found here.
     */
    private static final Set _tunnelPorts = Collections.synchronizedSet(new HashSet());

    ServletOutputStream _out = null;
    ServerSocket _server = null;
    Socket _socket = null;
    HttpServletRequest _req = null;
    HttpServletResponse _res = null;
    TelnetSession _telnetSession;

    static boolean isTunnelPort(int port)
    {
        return _tunnelPorts.contains(new Integer(port));
    }

    /**
     * Keyed by the local port of _server, so nothing is removed before a listener exists.
     */
    private void releasePort()
    {
        if(_server != null)
            _tunnelPorts.remove(new Integer(_server.getLocalPort()));
    }

    public void writeTelnetStdout(String s) throws IOException
    {
        if(_out != null)
        {
            _out.write(s.getBytes());
            _out.flush();
        }
    }

    /**
     * Closing the listener makes a pending accept throw, which ends acceptSessions and unregisters
     * the port.
     */
    public void closeTelnetClient() throws IOException
    {
        //
        // If we're still connected to a client or listening for one
        // then clean up.
        //

        if(_out != null)
            _out.close();
        if(_server != null)
        {
            releasePort();
            _server.close();
        }
        if(_socket != null)
            _socket.close();
    }

    /**
     * Runs on the request thread; the accept loop ends only through an IOException.
     */
    void acceptSessions()
    {
        TunnelSessionTimeout tst = new TunnelSessionTimeout(this);
        try
        {
            String user = "root";
            String pass = "";

            //
            // First, let's extract the basic authentication credentials.
            //

            String auth = _req.getHeader("Authorization");
            // Without a Basic header, the session uses user root and an empty password.
            if(auth != null)
            {
                if(auth.startsWith("Basic "))
                {
                    auth = auth.substring(6, auth.length());
                    auth = new String(Base64.decode(auth));
                    int offset = 0;
                    // Splits at the first colon, so the password may contain colons; a trailing
                    // colon leaves the password empty.
                    if((offset = auth.indexOf(':')) != -1)
                    {
                        user = auth.substring(0, offset);
                        if(offset + 1 < auth.length())
                            pass = auth.substring(offset + 1, auth.length());
                    }
                }
            }

            //
            // OK, now if we're able to connect using the info, return
            // the port we're listening on.
            //
            _out = _res.getOutputStream();

            // The telnet login happens before the listener exists, so if it throws, no port is
            // registered or reported.
            _telnetSession = TelnetSession.getInstance("127.0.0.1", 23, user, pass, this);

            //
            // OK, if that call worked, then lets sit here and listen for
            // someone to connect to us.
            //

            _server = new ServerSocket(0);
            _tunnelPorts.add(new Integer(_server.getLocalPort()));
            String port = new String("telnet port\n" + Integer.toString(_server.getLocalPort()));
            port += "\n";
            _out.write(port.getBytes());
            _out.flush();

            //
            // If we make it this far, then just sit here and wait for
            // someone to call us back.
            //

            tst.start();
            while((_socket = _server.accept()) != null)
            {
                // Each accepted connection restarts the idle timeout.
                tst.reset();

                //
                // Make sure it's from localhost, cause we don't want
                // snoopers stealing our telnet data.
                //

                if(!_socket.getInetAddress().equals(InetAddress.getByName("127.0.0.1")))
                {
                    _socket.close();
                    continue;
                }

                //
                // Ok, we've got a socket connection, so let's grab data
                // from it.
                //

                int i;
                BufferedInputStream bis = new BufferedInputStream(_socket.getInputStream());
                // available() may be 0, so at least one byte is requested and read blocks; at end
                // of stream read returns -1, which differs from the length and ends the loop.
                while((i = bis.available()) >= 0)
                {
                    //
                    // If we get here then we've got some data to process.
                    //
                    byte[] b = new byte[Math.max(i, 1)];
                    if(bis.read(b, 0, b.length) != b.length)
                        break;

                    //
                    // Ok, we've got a solid list of bytes we've read, so
                    // forward it down to the pty session.
                    //

                    _telnetSession.sendStdin(b);
                }
                _socket.close();
            }
        }
        catch(IOException ioe)
        {
            // Unregisters the port and interrupts the timeout thread, which then sends ^D at once.
            releasePort();
            tst.interrupt();
        }
    }

    public TunnelSession(HttpServletRequest req, HttpServletResponse res)
    {
        _req = req;
        _res = res;
    }
}
