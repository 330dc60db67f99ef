package netapp.mml.macro;

import netapp.mml.MMLException;
import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

/**
 * Generic version of a defined macro.
 */
public class DefinedMacro extends Macro
{
    private String m_value;

    /**
     * Expands the macro.
     */
    public void expand(Parser parser, NestedPairs args, java.io.Writer output)
	throws java.io.IOException,MMLException
    {
	// Contents are expanded in the caller's arguments before the stored body runs, so the body
	// sees the expanded text.
	String contents = args.getNoRecursion("contents");
	if (contents != null)
	{
	    // Expand contents, store, then expand value using those contents.
	    args.set("contents", parser.expandToString(contents, args));
	}

	if (m_value != null)
	{
	    // The stored body is expanded fresh on each call, so macros it refers to are resolved at
	    // use time.
	    parser.expand(m_value, args, output);
	}
    }

    public DefinedMacro(String name, String value)
    {
	super(name, true /* Don't expand contents */);
	m_value = value;
    }
}
