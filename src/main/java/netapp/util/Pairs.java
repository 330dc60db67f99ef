package netapp.util;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/** Simple class to manage Key,Pair objects.  Provides services for encoding in
    CGI standard (use for GET "?" or POST input.)

*/
public class Pairs {

    /**
     * The master store for the Key and Value pairs.
     * Other member functions simply route to this entity.
     * <p>
     */
    protected Hashtable table = new Hashtable();  /*  key/value hashtable  */
    
    /** Assumes data is in CGI format and adds the keys and values to this.
     * @see Pairs#Pairs(String) for an explination of the CGI format.
     */
    public void addCGIEncodedValues (String data) {
        // StringTokenizer skips empty segments, so "a=1&&b=2" yields two pairs.
        StringTokenizer x = new StringTokenizer( data, "&");
        
        // Get each of the key=value and cut it up into key and value
        while (x.hasMoreTokens()) {
	    String next = x.nextToken();
	    
	    //  Turn the key=value into separate variables and add to the set.
	    String name, value;
	    // Splits on every '='. "a" gives value "", "a=b=c" keeps only "b", and "==x" gives name
	    // "x". Names are never decoded, only values.
	    StringTokenizer nameval = new StringTokenizer(next,"=");
	    // name is null only when the segment consists solely of '=' characters.
	    name = nameval.hasMoreTokens() ? nameval.nextToken() : null;
	    if (name == null) {
		continue;
	    }
	    value = nameval.hasMoreTokens() ? nameval.nextToken() : "";
	    set( name, decodeCGI(value) );
        }
    }

    /** Sets the name/value pair.
     * @param name the key to the value
     * @param value the value to insert
     */
    public void set( String name, String value ) {  /*  add name=value pair  */
	// Hashtable throws NullPointerException on a null name or value. A repeated name replaces the
	// earlier value.
	table.put(name, value);
    }
    /** Gets the value for the supplied key name.
     * @param name the name part of the key to be found.
     * @return the value pointed to by the key
     */
    public String get(String name) {  /*  get value given name  */
	return (String) table.get(name);
    }

    /** Gets the names from the table that match the passed in prefix String.
     * @param prefix the prefix that should match the start part of the key
     * @return the enumeration of keys that start with the prefix
     */
    public Enumeration getNames(String prefix) {
	return getNamesVector(prefix).elements();
    }
    
    /** Gets the names for all the entries as a SortableVector. Does a getNamesVector("")
     * @see Pairs#getNamesVector(String)
     */
    public SortableVector getNamesVector() {
	return getNamesVector("") ;
    }
    /** Gets all the names (keys) from the table that match the prefix as a SortableVector.
     * @return SortableVector of all the names matching the prefix.
     * @param prefix the prefix to match while selecting keys to be added
     */
    public SortableVector getNamesVector(String prefix) {
        // Construct a SortableVector and fill it with all the names
        // in the table that have the prefix.
	SortableVector vec = new SortableVector();
	Enumeration keys = table.keys();
	while (keys.hasMoreElements()) {
	    String s = (String) keys.nextElement();
	    // The prefix "" matches every key.
	    if (s.startsWith(prefix)) {
		vec.addElement(s);
	    }
	}
	return vec;
    }
    
    /** Gets an Enumeration of all the names (keys) in the object.
     * @return Returns an enumeration of the set of keys.
     */
    public Enumeration getNames() {
	return table.keys();
    }
    /** Removes an entry fromt the table with the key called name.
     * @param name is the key to be removed.
     */
    public void remove( String name ) {  /*  remove value given name  */
	table.remove(name);
    }
    private void remove(Object o) {
	table.remove(o);
    }
    
    /**
     * Returns encoded CGI string representation of object
     **/
    public String toEncodedString() {
        // This call returns a CGI encoded string of the internal hashtable
        // storage components.
	return toCgiString(true);
    }

    public String toString() {
        // This call returns a CGI encoded string of the internal hashtable
        // storage components.
	return toCgiString(true);
    }
    
    /**
     * Returns decoded CGI string representation of object
     **/
    public String toDecodedString() {
        // This call returns a CGI decoded string of the internal hashtable
        // storage components.
	return toCgiString(false);
    }
    
    /**
     * Returns CGI string representation of object.
     * @param encoded indicates whether or not to return object in encoded form
     * @return CGI String with all the appropriate Keys and their values.
     **/
    public String toCgiString(boolean encoded) {
	String s = "";
	// The order comes from the Hashtable, not from insertion order.
	Enumeration enumer = table.keys();
	boolean first = true;

	while (enumer.hasMoreElements()) {
	    String key = (String) enumer.nextElement();
	    String value = (String) table.get(key);
	    // Only values are encoded, not keys. The single-argument URLEncoder.encode uses the
	    // platform default encoding.
	    if ( encoded ) value = URLEncoder.encode(value);
	    if (first) {
		s = key + "=" + value;
		first = false;
	    } else {
		s += "&" + key + "=" + value;
	    }
	}
	return s;
    }
    
    /** Decodes a CGI-encoded value.
     * @param CGIstring the CGI-encoded value.
     * @return String decoded CGI string
     */
    private String decodeCGI(String CGIstring) {
	StringBuffer out = new StringBuffer();
	char c;

	// Convert plusses to spaces
	String s = CGIstring.replace('+', ' ');
	int len = s.length();
	
	for (int i = 0; i < len; i ++) {
	    c = s.charAt (i);
	    // An escape needs two characters after '%'. A trailing "%4" is copied as is, while "a%41"
	    // becomes "aA".
	    if (c == '%' && i + 2 < len) {
		char c1 = s.charAt (++ i );
		char c2 = s.charAt (++ i );
		int d1 = hexval (c1);
		int d2 = hexval (c2);
		
		if (d1 < 0) {
		    System.err.println("Bad hex char: " + c1);
		    // An invalid hex digit is reported on stderr and counted as 0. For example, "%G1"
		    // gives the character 0x01.
		    d1 = 0;
		}
		if (d2 < 0) {
		    System.err.println("Bad hex char: " + c2);
		    d2 = 0;
		}
		
		int d = d1 * 16 + d2;
		// Each escape becomes one char. A multi-byte sequence such as "%C3%A9" therefore yields
		// two chars, 0xC3 and 0xA9.
		out.append ((char) d);
	    }
	    else
		out.append (c);
	}
	return out.toString ();
    }
    
    /** Private method to calculate the hex value of a char.
     * @param c char character to be converted to hex value.
     * @return int returns the hex value or -1 on error.
     */
    private int hexval (char c) {
        // If there's an error return -1 and deal with it later.
	String lcdigits = "0123456789abcdef";
	String ucdigits = "0123456789ABCDEF";
	int d;

	if ((d = lcdigits.indexOf (c)) >= 0) {
	    return d;
	} else if ((d = ucdigits.indexOf (c)) >= 0) {
	    return d;
	}
	else
	    return -1;
    }

    /** This creates an empty Pairs object.
     */
    public Pairs() {
	// The cast selects the String constructor over the other overloads.
	this((String) null);
    }
    /** Constructs the Pairs object and initializes the contents with the str.
     * @param str sets the contents of the Pairs object to this string in CGI form.
     * <p> CGI string_in : <br>&nbsp;&nbsp; <code> name=value [&name2=value2 ... ] </code>
     */
    public Pairs(String str) {
        // Constructor has the name/value pairs in CGI string format.
	if (str != null) {
	    addCGIEncodedValues(str);
	}
    }
}
