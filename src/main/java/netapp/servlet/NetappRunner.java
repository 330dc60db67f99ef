package netapp.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;

import netapp.security.FilerSecurity;
import netapp.util.Log;
import netapp.util.NullEnumeration;
import netapp.util.ONTAP;

import sun.servlet.util.Pool;

/**
 * Runs a single servlet or server side include request; also serves
 * as the ServletContext for the servlets it runs.
 */

public class NetappRunner
    implements ServletContext, Runnable {
	
	private static final int HTTP_OK = 200;
	private static final int HTTP_NOT_FOUND = 404;
	private static final int HTTP_SERVER_ERROR = 500;
	
	private static Hashtable loaders = new Hashtable();	
	private static Pool reqPool = new Pool("netapp.servlet.NetappRequest");
	private static Pool resPool = new Pool("netapp.servlet.NetappResponse");

	private static Properties servletProps = new Properties();	// servlet props file
	private static String servletPropFile = "/etc/http/servlet.props";
	
	private static boolean secured = false;

	private static GroupList deadGroups;
	private static int count = 0;
	private ServletLoader loader;

	private Socket socket;
	private int client;
	
	private String uri;
	private String translated_path;
	private String method;
	private String protocol;
	private Vector header_names = new Vector();
	private Vector header_values = new Vector();
	
	private boolean is_ssi = false;	// Server side include
	private ServletGroup group;
	
	private String scheme = "http"; 	// https
	private String port = "80";			// 443 for https
	private String servlet_path;
	private String servlet_name;
	private String path_info = null;
	private String query_string = null;	// without beginning '?'
	private String root_dir = "/";

	
	/**
	 * Loads the servlet properties and names the engine thread.
	 */
	static {
    	loadServletProps();
    	// name the engine thread
		Thread.currentThread().setName("Servlet Engine");
	}

	public static final void invoke (
	    Socket socket,
		int raddr,
	    String[] argv)
		{		
			NetappRunner runner = new NetappRunner(socket, raddr, argv);

			try {
				// Each request gets its own thread group so it can be destroyed once all its
				// threads have ended; count only feeds unique names and is read and bumped without
				// a lock.
				runner.group = new ServletGroup("Servlet" + count++);			
				Thread t = new Thread(runner.group, runner, runner.servlet_name);
				t.start();					
				// clean up our dead groups
				cleanGroups();	
			} catch (Throwable e) {
				Log.exception(e, "in NetappRunner.invoke");
				// runner is assigned before the try, so this check never fails; the error page is
				// built on it because the failure happened after construction.
				if (runner != null) {
					String msg = e.getMessage();
					String bt = Log.stacktrace(e);
					runner.log("Can't start Servlet: " + msg);
					try {
						NetappResponse resp = new NetappResponse();
						resp.init(runner);		
						resp.sendError(HTTP_SERVER_ERROR, msg, bt);
					} catch (Exception x) {}
				}
				// The socket is closed here only when the request thread never took ownership;
				// once started, run() closes it.
				try {
					socket.close();
				} catch (Exception e0) {}
			}	
			
	}			

	public void run() {
		
		setConsoleEncoding();

		try {
			if (is_ssi)
				SSIparse();
			else
				execute();
			accessLog(HTTP_OK);
		}catch(NotFoundException e){
			Log.exception(e, "in NetappRunner.run");
			try {
				String msg = e.getMessage();
				String bt = Log.stacktrace(e);
				NetappResponse resp = new NetappResponse();
				resp.init(this);		
				resp.sendError(HTTP_NOT_FOUND, msg, bt);
			} catch (Exception x) {}
			accessLog(HTTP_NOT_FOUND);
		}catch(Throwable e){
			try {
				String msg = e.getMessage();
				String bt = Log.stacktrace(e);
				NetappResponse resp = new NetappResponse();
				resp.init(this);		
				resp.sendError(HTTP_SERVER_ERROR, msg, bt);
			} catch (Exception x) {}
			accessLog(HTTP_SERVER_ERROR);
		}finally{
			try {
				socket.close();
			} catch (Exception e0) {}
			// The group is queued while this thread is still alive inside it, so cleanGroups will
			// requeue it until the thread has exited.
			addGroup(group);
		}
	}
	
	private static synchronized void addGroup(ServletGroup group) {
		GroupList l = new GroupList();
		l.group = group;
		l.next = deadGroups;
		deadGroups = l;
	}
	
	/** destroys finished thread groups, requeueing those still active */
	private static synchronized void cleanGroups() {
		// Detach the whole list first; groups that cannot be destroyed yet are pushed back onto
		// the fresh list, so each pass sees each queued group once.
		GroupList thisGroup = deadGroups;
		deadGroups = null;

		while (thisGroup != null) {
			ServletGroup tg = thisGroup.group;
			try {
				// will throw an exception if there is still an active thread
				tg.destroy();
				thisGroup = thisGroup.next;
			} catch (IllegalThreadStateException e) {
				// this thread group has an active thread in it, requeue
				GroupList tempNext = thisGroup;
				thisGroup = thisGroup.next;
				tempNext.next = deadGroups;
				deadGroups = tempNext;
			}
		}
	}
	
    /**
     * A missing or unreadable props file is ignored and leaves servletProps empty, so every
     * servlet name is then loaded as given with no init args.
     */
    public static void loadServletProps() {
		try {
			servletProps.load(new FileInputStream(new File(servletPropFile)));
		} catch (IOException ioe) {
		}
    }
		
	private void SSIparse() throws Exception {
		NetappRequest req = (NetappRequest) reqPool.alloc();
		req.init(this);		
		NetappResponse res = (NetappResponse) resPool.alloc();
		res.init(this);
		res.setStatus(HTTP_OK);
		res.setDateHeader("Date", System.currentTimeMillis());	
		try {
			new SSIparser(this, req, res).parse(translated_path);
		}
		finally {
			try {
				res.finish();
			} finally {
			req.reset();
			reqPool.free(req);
			res.reset();
			resPool.free(res);
			}
		}
	}
	
    private static synchronized ServletLoader getLoader(
    	String path,
		String name) {
    	// Loaders are keyed by real directory plus servlet name, for example "/vol/servlets/Foo",
    	// so the same name in two directories gets two loaders.
    	String key = path + "/" + name;
    	ServletLoader loader = (ServletLoader) loaders.get(key);
		if (loader == null) {
			loader = new ServletLoader(key);
            loaders.put(key, loader);
		} else {
			// When the class has changed, the old servlet is unloaded and a fresh loader replaces
			// the cached one, so later requests run the new version.
			if (loader.newVersionAvailable(name)) {
				loader.unloadServlet(name);
				loaders.remove(key);
				loader = new ServletLoader(key);
	            loaders.put(key, loader);
			}
		}
		return loader;
	}
	
	private void execute()
	    throws Exception, NotFoundException {
		
		String servlet_name = getServletName();
		// Sets the instance loader that getServlet uses, so this must precede the getServlet call.
		loader = getLoader(getRealPath(servlet_path), servlet_name);
		NetappRequest req = null;
		NetappResponse res = null;
		boolean singleThreaded = false;
	    try {
	    	Servlet servlet = getServlet(servlet_name);
	    	if (servlet != null) {
	    		// begin single threaded manipulation
				if (servlet instanceof SingleThreadModel) {
					singleThreaded = true;
					synchronized (loader) {
						while (loader.busy)
							loader.wait();
						loader.busy = true;
					}
				}
	    		req = (NetappRequest) reqPool.alloc();
				req.init(this);		
				res = (NetappResponse) resPool.alloc();
				res.init(this);
				res.setStatus(HTTP_OK);
				res.setDateHeader("Date", System.currentTimeMillis());
				servlet.service(req, res);
	    	} else 
				throw new NotFoundException("servlet " + servlet_name + " not found");
	    }
		finally {
			// Response is finished before being reset and pooled; request and response are
			// released only if they were allocated, since getServlet may throw first.
			try {
				if (res != null)
					res.finish();
			} finally {
			if (res != null) {
				res.reset();
				resPool.free(res);
			}
			if (req != null) {
				req.reset();
				reqPool.free(req);
			}
			// Released in finally so a throwing servlet still wakes one waiter; notify wakes a
			// single thread because only one may enter.
			if (singleThreaded) {
				synchronized (loader) {
					loader.busy = false;
					loader.notify();
				}
			}
			}
		}
	}
	
	/**
	 * look in the Properties def for an alias
	 */
	public synchronized Servlet getServlet(String name)
	    throws ServletException {
		String alias =
			servletProps.getProperty("servlet." + name + ".code");
		String args =
			servletProps.getProperty("servlet." + name + ".initArgs");
        if (alias == null)
		    return loader.loadServlet(
		    	name, new NetappServletConfig(this, name, args));
		else
		    return loader.loadServlet(
		    	alias, new NetappServletConfig(this, alias, args));
	}

	public static synchronized boolean unloadServlet(String path, String name)  {
		String key = path + "/" + name;
		ServletLoader loader = (ServletLoader) loaders.get(key);
		if (loader == null)
			return true;
		loader.unloadServlet(name);
		loaders.remove(key);
		return true;
	}

	Servlet SSIservlet(String name, String initArgs)
	    throws ServletException {
    	// Replaces the instance loader with one keyed by the included servlet name, so later
    	// getServlet calls on this runner use it.
    	loader = getLoader(getRealPath(servlet_path), name);
        return loader.loadServlet(name, new NetappServletConfig(this, name, initArgs));
	}
	
	public String getHeader(String key) {
		// Header names match case-insensitively; on duplicates the first one sent wins, and an
		// absent header gives null.
		for (int i = 0; i < header_names.size(); i++)
			if (((String)header_names.elementAt(i)).equalsIgnoreCase(key))
				return (String)header_values.elementAt(i);
		return null;
	}

	public InputStream getInputStream()
	    throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream()
	    throws IOException {
		return socket.getOutputStream();
	}

	public String getMethod() {
		return method;
	}

    /**
     * Return an enumeration of all servlet in this context
	 * for this client (i.e. of a given ServletLoader)
     *
     * @return an Enumeration of all servlets
     */
    public Enumeration getServlets() {
		String servlet_name = getServletName();
    	return getLoader(getRealPath(servlet_path), servlet_name).getServlets();
    }

    /**
     * Return an enumeration of all servlet names in this context
	 * for this client (i.e. of a given ServletLoader)
     *
     * @return an Enumeration of all servlet names
     * @see #getServlet
     */
    public Enumeration getServletNames() {
		String servlet_name = getServletName();
    	return getLoader(getRealPath(servlet_path), servlet_name).getServletNames();
	}
    /**
     * Returns a <code>String</code> containing the real path
     * for a given virtual path. For example, the path
     * <code>/index.html</code> returns the absolute file
     * path on the server's filesystem would be served by
     * a request for <code>http://host/index.html</code>,
     * where host is the name of the local host. 
     * <p>The real path returned will be in a form
     * appropriate to the computer and operating system on
     * which the servlet container is running, including the
     * proper path separators. This method will return <code>null</code>
     * if the servlet container cannot trasulate the virtual
     * path to a real path.
     *
     * @param path (a <code>String</code>) specifying a virtual path
     *
     * @return a <code>String</code> specifying the real path, 
     * or <code>null</code> if the translation cannot be performed
     *
     */
    public String getRealPath(String path) {
    	return getRealPath0(root_dir, path);
	}
	
	private native String getRealPath0(String root_dir, String path);

    /**
     * Returns the MIME type of the specified file, 
     * or <code>text/plain</code> if the MIME type is not known.
     * The MIME type is in the form of:
     * <code>maintype/subtype</code>.
     *
     * @param filename (a <code>String</code>) specifying the filename whose MIME type is required
     *
     * @return a <code>String</code> specifying the MIME type
     *
     */
    public String getMimeType(String filename) {
		String mime = MY_URLConnection.get_type(filename);
		return mime != null ? mime : "text/plain";
	}	
    /**
     * Returns a <code>String</code> describing the system the
     * servlet container runs on: the OS name and version,
     * separated by a space.
     *
     * @return a <code>String</code> specifying the OS name and version
     *
     */
    public String getServerInfo() {
		return System.getProperty("os.name") + " " +
			   System.getProperty("os.version");
	}

	/**
     * Writes the specified message to the syslog, dropping
     * any text before the first colon.
     *
     * @param message (a <code>String</code>) a <code> String</code>
     * specifying the message to be written to the log
     */
    public void log(String message) {
    	int colon = message.indexOf(':');
    	// Keeps the colon itself: "x: msg" is logged as ": msg".
    	if (colon != -1)
	    	message = message.substring(colon);
		ONTAP.syslog (ONTAP.LOG_INFO, "(Servlet log) " + message);
	}

	/**
     * Writes an explanatory message and a stack trace
     * for a given <code>Exception</code> 
     * to the syslog.
     *
     * @param e (a <code>Exception</code>) the <code>Exception</code> error
     * @param message (a <code>String</code>) a <code> String</code> that describes the error or exception
     *
     */

    public void log(Exception e, String message) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();		
		PrintWriter pw = new PrintWriter(baos);
		e.printStackTrace(pw);
		pw.flush();
		String bt = new String(baos.toByteArray());		
		ONTAP.syslog(ONTAP.LOG_INFO, message + "\n" + bt);
	}

    public Object getAttribute(String name) {
        return null;
    }

    // servlet 2.2 methods

    public Enumeration getAttributeNames() {
        return new NullEnumeration();
    }

    public void setAttribute(String name, Object o) {
    }

    public void removeAttribute(String name) {
    }

    public ServletContext getContext(String uripath) {
        return null;
    }

    public String getInitParameter(String name) {
        return null;
    }

    public Enumeration getInitParameterNames() {
        return new NullEnumeration();
    }

    public int getMajorVersion() {
        return 2;
    }

    public int getMinorVersion() {
        return 2;
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return null;
    }

    public RequestDispatcher getNamedDispatcher(String name) {
        return null;
    }

    public URL getResource(String path) throws MalformedURLException {
        File f = new File(getRealPath(path));
        return f.exists() ? new URL("file:" + f.getPath()) : null;
    }

    public InputStream getResourceAsStream(String path) {
        try {
            return new FileInputStream(getRealPath(path));
        } catch (Exception e) {
            return null;
        }
    }

    public void log(String message, Throwable t) {
        ONTAP.syslog(ONTAP.LOG_INFO, message + "\n" + Log.stacktrace(t));
    }
	
	String getScheme() {
		return scheme;
	}	

	String getPort() {
		return port;
	}	
	
	String getPathInfo() {
		return path_info;
	}
	
	String getTranslatedPath() {
		return translated_path;
	}
		
	String getQueryString() {
		return query_string;
	}

	String getRequestURI() {
		return uri;
	}	
	
	String getServletPath() {
		return servlet_path + "/" + servlet_name;
	}
	
	String getServletName() {
		return servlet_name;
	}	

	String getProtocol() {
		return protocol;
	}

    int getRemoteAddr() {
		return client;
	}

	private native void accessLog(int status);
	private synchronized native void setConsoleEncoding();	
		    
	private void parse_uri(String uri) {
		int i, j;
		// The query string is split off before path parsing and stored without the '?'.
		i = uri.indexOf("?");
		if (i != -1) {
			query_string = uri.substring(i + 1);
			uri = uri.substring(0, i);
		}
		// Search from index 1 to skip the leading slash: "/servlets/Foo/extra" gives path
		// "/servlets", name "Foo", path_info "/extra".
		j = uri.indexOf("/", 1);
		if (j >= 0) {
			servlet_path = uri.substring(0, j);
  			servlet_name = uri.substring(servlet_path.length() + 1);

    		// sandboxed servlets run under the filer security manager
	    	if (servlet_name.startsWith("sandbox/")) {
    			    		
    			// The security manager is installed once for the whole JVM on the first sandbox
    			// request; if it cannot be installed the request is redirected to the BadSandbox
    			// name.
    			if (secured == false) {
    				try {
	        			System.setSecurityManager(new FilerSecurity());
	        			secured = true;
    				} 
    				catch (SecurityException se) {
    					servlet_name = "BadSandbox";
                        return;
    				}
    			}
    			servlet_path = servlet_path + "/sandbox";
    			// Strip the 8-character "sandbox/" prefix and load from the sandbox subdirectory
    			// instead.
    			servlet_name = servlet_name.substring(8);
    		}
    		j = servlet_name.indexOf("/");
    		if (j != -1) {
    			path_info = servlet_name.substring(j);
    			servlet_name = servlet_name.substring(0, j);
    		}
		} else {
			servlet_name = "NoServletNameProvided";
		}
	}
	
	public NetappRunner(Socket socket,
	    int client, String[] argv) {
	    this.client = client;
		this.socket = socket;
		translated_path = argv[0];
		root_dir = argv[1];
		method = argv[2];
		uri = argv[3];
		protocol = argv[4];
		// argv[0] must begin with root_dir (argv[1]), otherwise substring fails or cuts the path
		// in the wrong place.
		String servlet_uri =
			translated_path.substring(root_dir.length());
		if (servlet_uri.startsWith("/servlets"))	{
			parse_uri(servlet_uri);
			is_ssi = false;
		}
		else {
			path_info = translated_path;
			servlet_path = "/etc/java";
			servlet_name = "netapp.servlet.SSIparser";
			is_ssi = true;
		}
		// From argv[5] on, entries alternate header name and value; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 5; i < argv.length; i += 2) {
			header_names.addElement(argv[i]);
			header_values.addElement(argv[i+1]);
		}
	}
}
