package netapp.mml;

import java.io.IOException;
import java.io.Writer;

import netapp.util.NestedPairs;

/**
 * Abstract class for Macros. MML macros should extend this class. See also
 * class VariableMacro.
 * <p>
 * In general, the naming convention for subclasses of Macro is the fully
 * qualified default system macro class name is formed using
 * <code>"netapp.mml.macro."</code> + uppercase(first char) +
 * <code>lowercase(remaining chars)</code> + <code>"Macro"</code>. For example,
 * if our macro class is to be named <code>"varHTML"</code> the class must be
 * named <code>"netapp.mml.macro.VarhtmlMacro"</code> and it should be located
 * in a file named <code>netapp\mml\macro\VarhtmlMacro.java</code>.
 * <p>
 * Macros should be self contained. An exception is the class
 * <code>ForeignMacro</code>. It marks tag names (such as plain HTML tags)
 * that are not expanded but passed through to the output as text.
 * <p>
 * The following code is a template for developing macros:
 * <verbatim>
 * 
 * public class XxxxMacro extends Macro {
 * 
 *     public XxxxMacro() { super("xxxx", true); }
 * 
 *     public void expand(Parser parser, NestedPairs args, Writer out)
 *         throws IOException, MMLException {
 *         // do stuff here to implement the macros semantics...
 *     }
 * }
 * 
 * </verbatim>
 * 
 * @see Parser
 * @see Tokenizer 
 */
public abstract class Macro {

	/** Holds the macro name */
	private String m_name;

	/** Indicates whether this macro takes a terminator */
	protected boolean m_needsTerminator;

	/**
	 * Abstract method that performs expansion of the macro. The arguments
	 * <code>p</code> are a set of name-value pairs that the macro may use.
	 * Expanded output is written to writer <code>w</code>.
	 * 
	 * @param mml
	 *            a parser instance
	 * @param p
	 *            pairs used macro arguments
	 * @param w
	 *            writer to write output to
	 */
	abstract public void expand(Parser mml, NestedPairs p, java.io.Writer w)
		throws IOException, MMLException;

	/**
	 * Returns the hash code of the macro name
	 * 
	 */
	public int hashCode() {
		// Lowercased so the hash agrees with MacroTable, whose keys are lowercased names. A null
		// name makes this throw NullPointerException.
		return m_name.toLowerCase().hashCode();
	}

	/**
	 * Returns the macro name
	 * 
	 */
	public String name() {
		return m_name;
	}

	/**
	 * Returns a flag indicating whether the macro is closed by a terminator
	 * tag. The parser reads the text up to the terminator and passes it to
	 * the macro as argument <code>contents</code>.
	 * 
	 */
	public boolean needsTerminator() {
		// When true and the tag does not end in "/", Parser reads up to the matching end tag and
		// passes that text unexpanded as argument "contents".
		return m_needsTerminator;
	}

	/**
	 * Constructor for Macro with an argument indicating whether the macro is
	 * closed by a terminator tag.
	 * 
	 * @param name
	 *            the name of this macro
	 * @param needsTerminator
	 *            flag indicating whether this is a terminated macro
	 * @see Macro
	 */
	public Macro(String name, boolean needsTerminator) {
		m_name = name;
		// The field is protected so subclasses may change it after construction.
		m_needsTerminator = needsTerminator;
	}

	/**
	 * Constructor for Macro.
	 * 
	 * @param name
	 *            the name of this macro
	 */
	public Macro(String name) {
		// With no flag given, a macro is terminated by default.
		this(name, true);
	} // <Macro>

}
