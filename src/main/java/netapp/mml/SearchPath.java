package netapp.mml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

//##########################################################################
//##  SearchPath
//##########################################################################

/** Class for defining MML search path */
public class SearchPath {

	/**
	 * Directories searched for files, in order.
	 */
	private Vector m_dirs = new Vector();

	/**
	 * Finds file of a specified name. The name is interpreted relative to
	 * the list of directories specified initially, and the first existing
	 * file matched on this search path is returned. Otherwise an existing
	 * absolute path is accepted as is.
	 * 
	 * @param name  name of a file
	 * @return the file found
	 */
    public File findFile(String name)
        throws FileNotFoundException
    {
        // search list of search directories for named file
        for (Enumeration e = m_dirs.elements(); e.hasMoreElements(); )
        {
            // Directories are tried in list order and the first hit wins. exists() is also true
            // for a directory of that name.
            String fn = (String)(e.nextElement()) ;
            try {
	            File f = new File(fn, name);
	            if (f.exists())
	            {
	                return f;
	            } // </if(file name with directory resolved matches)>
            } catch (Exception iox) {
                // ignore
            }
        } // <for search directories>
        
        {
            File f = new File(name) ;
            // A relative name not found under any search directory is not tried against the
            // working directory, unless "." is on the path.
            if (f.isAbsolute() && f.exists()) {
                return f ;
            }
        }
        
        // if there is some error, then return
        throw new FileNotFoundException("Could not find file " + name);

    } // </SearchPath.findFile(String)>

	/**
	 * Finds named file of a specified name. Utilizes UTF8 encoding.
	 * 
	 * @param name  name of a file 
	 * @return a reader for reading the file UTF8 is used
	 */
    public Reader findFileReader(String name)
        throws FileNotFoundException 
    {
        // "UTF8" is the Java alias for UTF-8.
        return findFileReader(name, "UTF8") ;
    }
    
	/**
	 * Finds file of a specified name on the search path and opens a reader
	 * on it. If the encoding is not supported, the default encoding is used.
	 * 
	 * @param name  name of a file
	 * @param codeName - such as "Windows-1252", "UTF8", etc.
	 * @return a buffered reader for reading the file
	 */
    public Reader findFileReader(String name, String codeName)
        throws FileNotFoundException 
    {
        File f = findFile(name) ;
        Reader r = null ;
        try {
            r = new InputStreamReader(
                new FileInputStream(f), codeName) ;            
        } catch (UnsupportedEncodingException uex) {
           // An unsupported encoding name falls back to the platform default without notice. The
           // caller owns the returned reader and must close it.
           r = new InputStreamReader(
            new FileInputStream(f)) ;
         // use default encoding
        }
        return new BufferedReader(r) ;
    } // <SearchPath.findFileReader(String, String)>
    
//##########################################################################
//##  
//##########################################################################

	/** Constructor for SearchPath; directories are separated by ':' */
	public SearchPath(String s) {
	
		if (null != s) {
			// StringTokenizer skips empty segments, so "a::b" gives two directories. An empty
			// string gives none, and then only existing absolute paths are found.
			for (StringTokenizer k = new StringTokenizer(s, ":", false);
				k.hasMoreTokens();
				) {
				m_dirs.addElement(k.nextToken());
			}
		} else {
			// A null path means the current directory only.
			m_dirs.addElement(".");
		}

	} // <SearchPath ctor>

} // </SearchPath>
