package netapp.mml;

import java.util.Hashtable;

import netapp.mml.macro.ForeignMacro;
import netapp.util.Log;

//##########################################################################
//##  MacroTable
//##########################################################################

/**
 * Table of macros for an HTML templating processor
 * 
 * MacroTable extends Hashtable, all keys are lowercased Strings and all
 * values are Macros.
 * 
 */
public class MacroTable extends java.util.Hashtable {

	/** holds the prefix for macro class names */
	private static final String MML_MACRO_CLASS_PREFIX = "netapp.mml.macro.";

	/** holds the suffix for macro class names */
	private static final String MML_MACRO_CLASS_SUFFIX = "Macro";

//##########################################################################
//##  MacroTable implementation
//##########################################################################

	/** puts object into table with specified key */
	public Object put(Object key, Object val) {
		// Keys are lowercased so lookups ignore case. A key that is not a String throws
		// ClassCastException.
		return super.put(((String) key).toLowerCase(), val);
	} // </MacroTable.put(Object, Object)>

	/** puts macro into table with its name */
	public Object put(Macro macro) {
		return put(macro.name(), macro);
	} // </MacroTable.put(Macro)>

	/** checks for object with specified key */
	public boolean containsKey(Object key) {
		// Goes through get, so this may load and cache a macro class. It returns false for
		// ForeignMacro entries.
		return null != get(key);
	} // </MacroTable.containsKey(Object)>

	/** gets macro of specified name from hash table */
	public Object get(Object key) {
		// key must be of String type
		String s = ((String) key).toLowerCase();

		// look up macro in table
		Object o = super.get(s);
		if (null != o) {
			// A null result tells Tokenizer to copy the tag as text.
			if (o instanceof ForeignMacro) {
				// foreign tags are not expanded
				return null;
			}
			return (o instanceof Macro) ? (Macro) o : null;
		} // <if macro is known>

		// Dynamic loading.
		// see if there is an associated class
		try {
			// first, see whether the key itself names a macro class
			Macro macro = (Macro) Class.forName((String) key).newInstance();

			// enter macro into table
			put(macro);

			// return macro
			return macro;

		} catch (Exception ex) {
			// build the conventional macro class name from the tag name
			String macroClassName =
				MML_MACRO_CLASS_PREFIX
					+ s.substring(0, 1).toUpperCase()
					+ s.substring(1).toLowerCase()
					+ MML_MACRO_CLASS_SUFFIX;

			// The first attempt used the key as given, not lowercased, as a full class name. The
			// conventional name turns "varHTML" into netapp.mml.macro.VarhtmlMacro. A macro is
			// stored under its own name(), which may differ from the key. An empty key makes the
			// substring call above throw, and that is not caught.
			Log.debug("mml", "Looking for classname=" + macroClassName);

			// try loading the macro
			try {
				// load the macro's class
				Macro m = (Macro) Class.forName(macroClassName).newInstance();

				// tuck it away in the table for future reference
				put(m);

				// return macro to the caller
				return m;

			} catch (Exception ex2) {
				// no macro class exists for this tag name
				Log.debug(
					"mml",
					"DID NOT FIND classname=" + macroClassName);

				// Even though we could not find the class, we enter the tag
				// name into the table as a 'ForeignMacro'. This causes the
				// tag (and attributes) to be simply propagated onto the
				// output stream, and caches the result for later lookups.
				put(new ForeignMacro(s));
			} // <catch Exception>
		} // <catch Exception>

		// Reached only after both loads failed. The cached ForeignMacro makes later lookups return
		// null without trying to load again.
		return null;

	} // <MacroTable.get(Object)>

//##########################################################################
//##  MacroTable construction
//##########################################################################

	/** Constructor for MacroTable. */
	public MacroTable() {

		// Create ForeignMacros for HTML tags
		put(new ForeignMacro("html"));

		// HTML tags are registered up front so they pass through without any class-loading
		// attempt.
		put(new ForeignMacro("head"));
		put(new ForeignMacro("body"));
		put(new ForeignMacro("title"));

		put(new ForeignMacro("table"));
		put(new ForeignMacro("th"));
		put(new ForeignMacro("td"));
		put(new ForeignMacro("tr"));

		put(new ForeignMacro("form"));

		put(new ForeignMacro("blockquote"));
		put(new ForeignMacro("p"));
		put(new ForeignMacro("img"));

		put(new ForeignMacro("a"));

		put(new ForeignMacro("input"));

	} // <MacroTable ctor>

} // </MacroTable>
