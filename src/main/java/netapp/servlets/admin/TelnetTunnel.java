package netapp.servlets.admin;

import java.io.IOException;
import java.net.Socket;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.servlets.util.NetAppServlet;

/**
 * The TelnetTunnel serves as the back-end for a telnet client. This
 * implementation of the servlet gets its input through a socket and
 * allows for many concurrent telnet sessions.
 */
public class TelnetTunnel extends NetAppServlet
{
    public String getServletInfo()
    {
        return "TelnetTunnel Servlet";
    }

    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
    	String command = req.getParameter("key");
    	String portString = req.getParameter("port");
    	// A request with both key and port carries keystrokes. They are forwarded only to a port a
    	// live TunnelSession has registered; any other port is ignored.
    	if (portString != null && command != null) {
	    	try
	    	{
	    		int port = Integer.parseInt(portString);
	    		if (TunnelSession.isTunnelPort(port)) {
	    			Socket s = new Socket("127.0.0.1", port);
	    			s.getOutputStream().write(command.getBytes());
	    			s.close();
	    		}
	    	} catch (Exception e) {}
	    	// The reply is always a single newline, whether or not the forward worked.
	    	res.getOutputStream().write((int) '\n');
	    	res.getOutputStream().close();
	    	return;
	    }

    	String action = req.getParameter("action");
    	if (action != null && action.equals("connect")) {
	    	try
	    	{
	    		TunnelSession ts = new TunnelSession(req, res);
	    		// Blocks this request thread for the life of the session; the response carries the
	    		// tunnel port.
	    		ts.acceptSessions();
	    	} catch (Exception e) {}
	    	return;
	    }

    }
}
