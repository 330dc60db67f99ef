package netapp.daemons.ndmpd;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**                            
* dump
*
* Dumplet providing the dump and restore functionality; the work is
* delegated to a DumpThread.
*	  
*/                            

public class dump extends Dumplet  { 


        /**
         * Dumplet whose backup, recover and progress queries are all forwarded to one DumpThread.
         */
        protected NdmpdServerIf ndmpIf;
        protected Properties env;
        protected Properties default_env;
        long processed_bytes = 0; 

        private DumpThread dumpThread= new DumpThread();                                                                              

        /* Dump Service Interface Management Methods
        */ 

        /*  init()                                                                                            
        *                                                                                                     
        *  Initialize dumplet, below argument is provided by NdmpServer
        *  1 - NdmpdServerIf object to send/receive information from the server
        */  
        

        public void init(NdmpdServerIf frontend) {
            this.ndmpIf = frontend;
	    dumpThread.init(frontend);
        }    

        /*                                                                          
        *  destroy()   
        *                                                     
        *  Called before shutting down the dumplet instance; nothing to clean up
        */                    
        public void destroy() {

        }                             


	/*  getBackupAttrs()                                                                                  
	*
	*  Return backup attributes for the given attribute set:
        * 	"attribute" (version 1)
        * 	"attributev3" (version 3)
        * 	"environment" (default environment)
	*/

        public Object getBackupAttrs(String attr_type) {

              		if (attr_type.equals("attribute")){
					return new Integer(1);
			}
			else if (attr_type.equals("attributev3")){
					// Returned as a number for the version 3 attribute query; its meaning is not
					// given here.
					return new Integer(125);
			}
			else if (attr_type.equals("environment")){
					return default_env;
			}
			return null;
        } 


	/**
	* Retrieves the number of bytes processed during a backup/recover operation.
	*/

	public long bytesProcessed(){
		return (dumpThread.bytesProcessed());
	}

	/**
	* Retrieves the number of bytes remaining during a backup/recover operation.
	*/

	public long bytesRemain(){
		return (dumpThread.bytesRemain());
	}

	/**
	* Retrieves the time remaining during a backup/recover operation.
	*/

	public int timeRemain(){
		return (dumpThread.timeRemain());
	}


	/*
	* backup()  --  Start backup operation 
	*  1 - Environment variables received from client/server
	*  2 - Output stream 
	*/ 
	        public void backup(Properties env , OutputStream stream) {
			this.env = env ;
			// Missing variables are filled in from the defaults, which changes the caller's
			// Properties object.
			checkEnvironment(env);
			dumpThread.backup(env, stream);
        }


	/*
	* recover()  -- Start recover operation
	*
	*/
	public void recover(Properties env , InputStream stream, NdmpdFileInfo info[] ) {
		this.env = env ;
		checkEnvironment(env);
		dumpThread.recover(env, stream,info);
	}

	/*
	* abort() -- Aborts of a backup/recovery process.
	*/
	public void abort(){
		dumpThread.abort();
	}

	// fill in defaults for every variable missing from env
	private void checkEnvironment( Properties env ){
		String KEY;
		Enumeration e = default_env.keys();
		while( e.hasMoreElements() ) {
			KEY = (String)e.nextElement();
			if(env.getProperty(KEY)==null){
				// Only keys that are absent are filled; a key already set, even to "", keeps its
				// value.
				env.put(KEY,default_env.getProperty(KEY));
			}
		}
	}

	static void ndmpOnOff(int status){
		DumpThread.ndmpOnOff(status);
	}

	static void listThread(){
		DumpThread.listThread();
	}

	static void killThread(int threadid) {
		DumpThread.killThread(threadid);
	}

	public dump(){
		default_env = new Properties();
		default_env.put("TYPE"		, "dump");
		default_env.put("LEVEL"		, "0");
		default_env.put("UPDATE"	, "N");
		default_env.put("DATA_BLOCK_SIZE"	, "63");
		default_env.put("NON_QUOTA_TREE"	, "N");
		default_env.put("NO_ACLS"	, "N");
		default_env.put("HIST"		, "N");
		default_env.put("DIRECT"	, "N");
		default_env.put("EXTRACT"	, "Y");
		default_env.put("DMP_NAME"	, "");
		default_env.put("MULTI_SUBTREE_NAMES"	, "");
		default_env.put("FORCE"		, "N");
		default_env.put("NOWRITE"	, "N");
		default_env.put("LIST"		, "N");
		default_env.put("LIST_QTREES"	, "N");
		default_env.put("RESTART"	, "N");
		default_env.put("DEBUG"	, "N");

		default_env.put("VERBOSE"       , "N");
                default_env.put("EXCLUDE"       , "");
                default_env.put("REPLICATE"       , "N");

                // LOGICAL_FIND and IGNORE_CTIME get a default only when the server flag is set;
                // otherwise no default is added for them.
                if(NdmpServer.logical_find == true)
                   default_env.put("LOGICAL_FIND"       , "Y");
                else
                   default_env.remove("LOGICAL_FIND");

                default_env.put("IGNORE_QTREES"       , "N");
                if(NdmpServer.ignore_ctime == true)
                   default_env.put("IGNORE_CTIME"       , "Y");
                else
                   default_env.remove("IGNORE_CTIME");
	}

}
