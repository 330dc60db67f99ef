/*
 * Builds the configuration handed to a servlet when it is loaded: its name, the context that
 * loaded it, and init parameters parsed once in the constructor from one comma-separated string of
 * key=value pairs. After construction the getters only read these values.
 */
package netapp.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * A package protected implementation of ServletConfig.
 */

class NetappServletConfig implements ServletConfig {
  
  private ServletContext context;
  private String servletName;
  
  public String getInitParameter(String name) {
    return (String)servletProperties.get(name);
  }
  
      

  public Enumeration getInitParameterNames() {
	return servletProperties.propertyNames();
  }

      

  public ServletContext getServletContext() {
    return context;
  }

  public String getServletName() {
    return servletName;
  }

  /**
   * Filled only by the constructor, and stays empty when no init string is given.
   */
  private Properties servletProperties = new Properties();  
        
  NetappServletConfig(
    ServletContext context,
    String servletName,
    String initArgs) {
    this.context = context;
    this.servletName = servletName;
    if (initArgs != null) {
      // init args are comma separated key=value pairs; read them one per line
      String propsAsLines = initArgs.replace(',', '\n'); 
      StringReader initStringReader = new StringReader(propsAsLines);
      BufferedReader initLineReader = new BufferedReader(initStringReader);
      try {
        String line;
        String key;
        String value;
      	while ((line = initLineReader.readLine()) != null) {
        
      	  // Each entry is split at its first '=', so a value may itself contain '='. For example,
      	  // "a=1,b=x=y" gives a=1 and b=x=y. Lines without '=' are skipped, and because commas
      	  // become line breaks, a value can never contain a comma.
      	  int i = line.indexOf("=");
      	  if (i == -1)
      		continue;
          key = line.substring(0, i);
      	  value = line.substring(i+1, line.length());
          if ((key != null) && (value != null)) {
        	servletProperties.put(key, value);
      	  }
      	}
      } catch (IOException ioe) {
        context.log("Cannot read initial arguments for servlet " + servletName);        
      }        	
    }
  }
}
