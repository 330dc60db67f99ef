/*
 * Scans the .zip archives in a fixed directory, reads the first .jaf entry of each into a tree of
 * nodes, and later writes that tree into registry keys under etc.installed. Callers construct the
 * parser, call parse() to fill the tree under a RootNode, then call translate() to clear and
 * rewrite that registry subtree. The reader-based parse keeps a stack of open tags. A package tag
 * may open only at top level, and command, option, service and snmp tags only directly inside a
 * package. Each node is validated when its tag closes, then attached to its parent, and on
 * translation each node type turns its name/value pairs into registry keys and attributes.
 */
package netapp.jaf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import netapp.util.NullEnumeration;
import netapp.util.ONTAP;
import netapp.util.Pairs;
import netapp.util.Registry;

class JafParser
{
	/* Maximum name sizes */
	public static final int JAF_MAX_OPTSIZE = 40;
	/**
	 * Limits used by the getData overrides below, which cut a value to one less than the limit; a
	 * 40-character command name keeps its first 31 characters.
	 */
	public static final int JAF_MAX_CMDSIZE = 32;
	public static final int JAF_MAX_SVCSIZE = 32;
	public static final int JAF_MAX_HELPSIZE = 128;

	public static final String JAF_ROOTPATH = "/etc/java";

	final static String ZIP_EXT = ".zip";
	final static String JAF_EXT = ".jaf";
	final static String TAG_PACKAGE = "package";
	final static String TAG_OPTION = "option";
	final static String TAG_COMMAND = "command";
	final static String TAG_SERVICE = "service";
	final static String TAG_SNMP = "snmp";

	/**
	 * Archives with exactly these file names are skipped without being opened.
	 */
	final static String[] JAFLESS_ZIPS = { 
		"classes.zip",
		"servlet.zip",
		"redshift.zip",
		"phaos.zip",
		"jsafe.zip",
		"crysec.zip"
	};

	/**
	 * Top of the parsed tree; a package is attached here when its closing tag is read, so packages
	 * from every archive, and from repeated parse calls, accumulate.
	 */
	private Node rootNode;

	/**
	 * Returns quietly when the directory does not exist. A parse or I/O failure in one archive is
	 * reported and the loop moves on, so one bad archive does not stop the others.
	 */
	void parse()
	{
		File f = new File(JAF_ROOTPATH);
		if (!f.exists())
			return;

		String[] fs = f.list();
		for (int i = 0; i < fs.length; i++)
		{
			if (!fs[i].endsWith(ZIP_EXT))
				continue;
			
			boolean match = false;
			for (int j = 0; j < JAFLESS_ZIPS.length; j++)
				if (fs[i].equals(JAFLESS_ZIPS[j])) {
					match = true;
					if (Jaf.debug > 0)
						System.err.println("Jaf: skipping "+fs[i]);
				}
			if (match == true)
				continue;
			
			File zipf = new File(f.getAbsolutePath() + File.separator + fs[i]);
			if (!zipf.isFile())
				continue;

			ZipInputStream zipin = null;
			try {
				zipin = new ZipInputStream(new FileInputStream(zipf));
				boolean jafParsed = false;
				// Only the first entry ending in .jaf is parsed; the loop stops after it even if
				// later entries also end in .jaf.
				while (!jafParsed)
				{
					ZipEntry zipe = zipin.getNextEntry();
					if (zipe == null)
						break;
					
					String name = zipe.getName();
					if (name.endsWith(JAF_EXT))
					{
						jafParsed = true;
						// ZipInputStream yields only the current entry's bytes until the entry
						// ends, so the parser sees just the .jaf content.
						BufferedReader in = new BufferedReader(new InputStreamReader(zipin));
						if (Jaf.debug > 0)
							System.err.println("Jaf: parsing "+name+" in "+fs[i]);
						try {
							parse(in);
						} catch (ParseException pE) {
							// Packages that closed before the error stay in the tree; only the
							// line of the failure is reported.
							printerr(name, zipf.getAbsolutePath(), pE.lineno);
						}
					}
					zipin.closeEntry();
				}
				if (Jaf.debug > 0 && jafParsed == false)
					System.err.println("Jaf: no .jaf in "+fs[i]);
			} catch (IOException ioE) {
				ONTAP.syslog(ONTAP.LOG_ERR, "Encountered exception=" + ioE + " while unzipping "+ zipf.getAbsolutePath() + ". Message=" + ioE.getMessage());
			}
			// Placed after the catch so the stream is released whether reading succeeded or an
			// IOException was logged.
			if (zipin != null) {
				try {  zipin.close(); } catch (IOException ioE) {}
			}
		}
	}

	/**
	 * Reads a markup-like stream of tags with quoted attributes. Letters form words, bytes up to
	 * space are whitespace, and every other character, such as < > / =, comes back as a
	 * single-character token. Throws ParseException with the current line for an unexpected token,
	 * a mismatched close, an invalid node, or tags left open at end of input.
	 */
	void parse(Reader in) throws ParseException, IOException
	{
		StreamTokenizer tok;
		Stack s = new Stack();
		String tag;

		tok = new StreamTokenizer(in);
		// resetSyntax drops the default number and comment handling, so only the character classes
		// set below apply; digits become single-character tokens.
		tok.resetSyntax();
		tok.wordChars('a', 'z');	
		tok.wordChars('A', 'Z');
		tok.wordChars(160, 255);	
		tok.whitespaceChars(0, ' ');
		// Quoted text becomes one token whose ttype is the quote character and whose sval holds
		// the text without quotes; the attribute case below relies on this.
		tok.quoteChar('"');		/* watch for string literals */
		tok.quoteChar('\'');

		try {
			// True between a tag name and its closing > or />; attribute words are accepted only
			// while it is set.
			boolean intag = false;
			while ((tok.nextToken()) != StreamTokenizer.TT_EOF)
			{
				switch(tok.ttype)
				{
				case '<':
					switch(tok.nextToken())
					{
					case StreamTokenizer.TT_WORD:
						intag = true;
						if (tok.sval.equals(TAG_PACKAGE))
						{
							// A package may not nest inside any open tag, so the stack must be
							// empty here.
							if (!s.empty())
								throw new ParseException(tok.lineno());
							Node n = new PackageNode();
							n.setParent(rootNode);
							s.push(n);
						} 
						else if (tok.sval.equals(TAG_COMMAND) || tok.sval.equals(TAG_OPTION) || 
								 tok.sval.equals(TAG_SERVICE) || tok.sval.equals(TAG_SNMP) )
						{
							// peek on an empty stack throws EmptyStackException, which the outer
							// catch turns into a ParseException for a child tag outside any
							// package.
							Node p = (Node)s.peek();
							if (!(p instanceof PackageNode))
								throw new ParseException(tok.lineno());
							Node n;
							if (tok.sval.equals(TAG_COMMAND))
								n = new CommandNode();
							else if (tok.sval.equals(TAG_OPTION))
								n = new OptionNode();
							else if (tok.sval.equals(TAG_SNMP))
								n = new SnmpNode();
							else
								n = new ServiceNode();
							n.setParent(p);
							s.push(n);
						}
						else
							throw new ParseException(tok.lineno());
						break;
					case '/':
						switch (tok.nextToken())
						{
						case StreamTokenizer.TT_WORD:
							// The closing name must match the type of the innermost open node;
							// e.g. </option> while a CommandNode is on top fails.
							Node n = (Node) s.pop();
							tag = tok.sval;
							if ((n instanceof CommandNode && tag.equals(TAG_COMMAND)) ||
								(n instanceof OptionNode && tag.equals(TAG_OPTION)) ||
								(n instanceof SnmpNode && tag.equals(TAG_SNMP)) ||
								(n instanceof PackageNode && tag.equals(TAG_PACKAGE)) ||
								(n instanceof ServiceNode && tag.equals(TAG_SERVICE)))
							{
								// Validation happens only at close time, after all attributes are
								// set; a valid node is attached to the parent recorded when it
								// opened.
								if (!n.isValid()) 
									throw new ParseException(tok.lineno());
								n.getParent().addChild(n);
							}
							else
								throw new ParseException(tok.lineno());
							break;
						default:
							break;
						}
						break;
					default:
						throw new ParseException(tok.lineno());
					}
					break;
				case '>':
					intag = false;
					break;
				case '/':
					/* self-closing tag "/>" */
					if (tok.nextToken() != '>')
						throw new ParseException(tok.lineno());
					intag = false;
					// The node opened by this tag is popped, checked and attached the same way as
					// with an explicit closing tag.
					Node closed = (Node) s.pop();
					if (!closed.isValid())
						throw new ParseException(tok.lineno());
					closed.getParent().addChild(closed);
					break;
				case StreamTokenizer.TT_WORD:
					// An attribute needs a tag being read and has the form name='value' or
					// name="value"; a bare word or an unquoted value is an error.
					if (s.empty() || intag != true)
						throw new ParseException(tok.lineno());
						
					String name = tok.sval;
					switch (tok.nextToken())
					{
					case '=':
						switch (tok.nextToken())
						{
						case '\'':
						case '"':
							String value = tok.sval;
							Node n = (Node) s.peek();
							n.setData(name, value);
							break;
						default:
							throw new ParseException(tok.lineno());
						}
						break;
					default:
						throw new ParseException(tok.lineno());
					}
					break;
				default:
					throw new ParseException(tok.lineno());
				}
			}
		} catch (EmptyStackException e) {
			throw new ParseException(tok.lineno());
		}
		
		// Input that ends with tags still open is an error even though every token was accepted.
		if (!s.empty())
			throw new ParseException(tok.lineno());	
	}

	private void printerr(String jafName, String zipName, int lineno)
	{
		System.err.println("Jaf: "+jafName+" in "+zipName+" - error parsing line "+lineno);
	}

	/**
	 * Clears everything under etc.installed. before writing, so entries from packages no longer
	 * present do not remain; a failed delete is logged and translation goes on. The appliance
	 * string is what PackageNode matches against its appliance attribute.
	 */
	void translate()
	{
		try {
			Registry.deleteTree("etc.installed.");
		} catch(IOException e) {
			ONTAP.syslog(ONTAP.LOG_ERR, "IOException while delete tree etc.installed.");
		}

		// Any other appliance type stays unknown, which matches only packages listing unknown or
		// having no appliance attribute.
		String appliance = "unknown";
		switch (ONTAP.getAppliance())
		{
		case ONTAP.APPL_FILER:
			appliance = "filer";
			break;
		case ONTAP.APPL_NETCACHE:
			appliance = "netcache";
			break;
		}
		if (Jaf.debug > 0)
			System.err.println("Jaf: appliance="+appliance);
		rootNode.translate(appliance);	
	}

	JafParser()
	{
		rootNode = new RootNode();
	}

	/**
	 * Carries the tokenizer line number so parse() can report where the input went wrong.
	 */
	class ParseException extends Exception
	{
		int lineno;	
		
		public ParseException(int lineno)
		{
			this.lineno = lineno;
		}
		
		public ParseException(int lineno, String msg)
		{
			super(msg);
			this.lineno = lineno;
		}
	}

	/**
	 * Tree element built by the parser: string attributes from the tag, a parent and children, a
	 * check run when the tag closes, and a translate step that writes registry keys.
	 */
	interface Node
	{
		void setParent(Node p);
		Node getParent();
		void addChild(Node child);
		Enumeration children();
		void setData(String name, String value);
		String getData(String name);
		Enumeration names();
		boolean isValid();
		void translate(String appliance);
	}

	/**
	 * Keeps a node's attributes in Pairs and supplies the registry-writing helpers shared by all
	 * node kinds.
	 */
	abstract class SimpleNode implements Node
	{
		protected Pairs pairs = new Pairs();
		public SimpleNode() {}
	
		public void setData(String name, String value)
		{
			pairs.set(name, value);	
		}

		public String getData(String name)
		{
			return pairs.get(name);
		}

		public Enumeration names()
		{
			return pairs.getNames();
		}
	
		/**
		 * Registry write failures are logged rather than thrown, so translation continues with the
		 * next key.
		 */
		protected void setName(String key, String value)
		{
			try {
				Registry.set(key, value);
			} catch (IOException e) {
				ONTAP.syslog(ONTAP.LOG_ERR, 
						"IOException while setting key=" + key + " to value=" + value);	
			}
		}

		/**
		 * Writes nothing and returns false when the attribute is missing, so optional attributes
		 * are simply skipped.
		 */
		protected boolean setAttribute(String key, String name)
		{
			String value = getData(name);
			if (value == null)
				return false;

			setAttribute(key, name, value);
			return true;
		}

		/**
		 * Attribute keys take the form key.name!; e.g. key etc.installed.command.ls with name help
		 * gives etc.installed.command.ls.help!.
		 */
		protected void setAttribute(String key, String name, String value)	
		{
			key += "." + name + "!";
			try {
				Registry.set(key, value);
			} catch (IOException e) {
				ONTAP.syslog(ONTAP.LOG_ERR, 
						"IOException while setting key=" + key + " to value=" + value);	
			}
		}
	
		/**
		 * A missing and an empty value both count as absent.
		 */
		protected boolean fieldExists(String name)
		{
			String s = getData(name);
			return (s == null || s.length() <= 0) ? false : true;	
		}
		
		public abstract void setParent(Node p);
		public abstract Node getParent();
		public abstract void addChild(Node child);
		public abstract Enumeration children();
		public abstract boolean isValid();
		public abstract void translate(String appliance);
	}
	
	/**
	 * Node kinds that take no children: addChild discards its argument and children() is empty.
	 */
	abstract class LeafNode extends SimpleNode 
	{
		protected Node parent;
	
		LeafNode() {}

		public void setParent(Node p)
		{
			parent = p;
		}

		public Node getParent()
		{
			return parent;
		}
		
		public void addChild(Node child)
		{
		}

		public Enumeration children()
		{
			return new NullEnumeration();
		}

		public abstract boolean isValid();
		
		public abstract void translate(String appliance);
	}
	
	/**
	 * Children are kept in the order their tags closed; the Vector is created on the first add.
	 */
	abstract class CompositeNode extends SimpleNode
	{
		protected Node parent;
		protected Vector children; 	

		CompositeNode() {}

		public void setParent(Node p)
		{
			parent = p;
		}

		public Node getParent()
		{
			return parent;
		}
		
		public void addChild(Node child)
		{
			if (children == null)
				children = new Vector();
			children.addElement(child);
		}

		public Enumeration children()
		{
			if (children == null)
				return new NullEnumeration();
			else
				return children.elements();
		}
		
		public abstract boolean isValid ();

		public abstract void translate (String appliance);
	}
	
	class RootNode extends CompositeNode 
	{
		/**
		 * Ignoring the parent keeps getParent null for the root.
		 */
		public void setParent (Node p) 
		{
		}
		
		public boolean isValid () 
		{
			return true;
		}
		
		public void translate (String appliance)
		{
			Node n;
			for (Enumeration e = children(); e.hasMoreElements(); )
			{
				n = (Node) e.nextElement();
				n.translate(appliance);
			}
		}
	}
	
	class PackageNode extends CompositeNode 
	{
		public boolean isValid ()
		{
			return fieldExists("name");
		}
		
		/**
		 * A package with an appliance attribute is skipped, children included, unless one of its
		 * comma- or colon-separated entries equals the current appliance exactly; e.g.
		 * filer:netcache matches netcache. Without the attribute the package applies everywhere.
		 */
		public void translate (String appliance)
		{		
			String a = getData("appliance");
			if (a != null)
			{
				boolean okay = false;
		   		StringTokenizer st = new StringTokenizer(a, ",:");
				while(st.hasMoreTokens() && !okay)
					if (appliance.equals(st.nextToken()))
						okay = true;

				if (!okay)
					return;
			}
			
			Node n;
			for (Enumeration e = children(); e.hasMoreElements(); )
			{
				n = (Node) e.nextElement();
				n.translate(appliance);
			}
			
			// Package keys are written after those of its children; classpath and noclassloader
			// are copied only when present.
			String key = "etc.installed.package." + getData("name");
			setAttribute(key, "classpath");
			setAttribute(key, "noclassloader");
		}
	}
	
	class CommandNode extends LeafNode 
	{
		public boolean isValid ()
		{
			return fieldExists("name") && fieldExists("class");
		}
		
		/**
		 * Truncation applies on every read, so isValid, translate and the registry key all see the
		 * shortened value; help is cut to 127 characters.
		 */
		public String getData (String name)
		{
			String value = super.getData(name);
			
			if (value == null)
				return value;
			if (name.equals("name") && value.length() > JAF_MAX_CMDSIZE-1)
				value = value.substring(0, JAF_MAX_CMDSIZE-1);
			else if (name.equals("help") && value.length() > JAF_MAX_HELPSIZE-1)
				value = value.substring(0, JAF_MAX_HELPSIZE-1);

			return value;
		}
		
		public void translate (String appliance)
		{		
			// The class attribute becomes the value of the key itself, and the owning package's
			// name is stored as its package attribute.
			String key = "etc.installed.command." + getData("name");
			setName(key, getData("class"));
			setAttribute(key, "help");
			setAttribute(key, "package", getParent().getData("name"));
		}
	}
	
	class OptionNode extends LeafNode 
	{
		public boolean isValid ()
		{
			return fieldExists("name") && fieldExists("class");
		}
		
		public String getData (String name)
		{
			String value = super.getData(name);
			
			if (name.equals("name") && value != null && value.length() > JAF_MAX_OPTSIZE-1)
				value = value.substring(0, JAF_MAX_OPTSIZE-1);
			
			return value;
		}

		public void translate (String appliance)
		{	
			String name = getData("name");
			String key = "etc.installed.option." + name;
			setName(key, getData("class"));
			setAttribute(key, "package", getParent().getData("name"));

			// Creates the option with an empty value only when it has none yet, so a value already
			// stored is left untouched.
			if (JafUtil.getOption(name) == null) 
				JafUtil.setOption(name, "");
		}
	}
	
	class SnmpNode extends LeafNode
	{
		public boolean isValid ()
		{
			return fieldExists("name") && fieldExists("class");
		}
		
		public void translate (String appliance)
		{
			String key = "etc.installed.snmp." + getData("name");
			setName(key, getData("class"));
			setAttribute(key, "package", getParent().getData("name"));
		}
	}
	
	class ServiceNode extends LeafNode
	{
		public boolean isValid ()
		{
			return fieldExists("name") && fieldExists("class");
		}
		
		public String getData (String name)
		{
			String value = super.getData(name);
			
			if (name.equals("name") && value != null && value.length() > JAF_MAX_CMDSIZE-1)
				value = value.substring(0, JAF_MAX_SVCSIZE-1);
			
			return value;
		}
		
		/**
		 * Also registers an option named <name>.enable, the same form JafUtil's service methods
		 * build from a service name.
		 */
		public void translate (String appliance)
		{
			String name = getData("name");
			String key = "etc.installed.service." + name;
			setName(key, getData("class"));
			setAttribute(key, "package", getParent().getData("name"));
			key = "etc.installed.option." + name + ".enable";
			setName(key, name);
			setAttribute(key, "package", getParent().getData("name"));					
		}
	}
}
