package netapp.servlet;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/*
 * Exposes the content type guessing of URLConnection by file name.
 * 
 */

class MY_URLConnection extends URLConnection {

    public static String get_type(String file) {
	// Uses only the file name's extension. It may return null when the name is not recognised.
	return URLConnection.guessContentTypeFromName(file);
    }

    /**
     * Does nothing, since this class is only used for the static content type lookup.
     */
    public void connect() throws IOException {

    }

    public MY_URLConnection(URL url) {
	super(url);
    }
}
