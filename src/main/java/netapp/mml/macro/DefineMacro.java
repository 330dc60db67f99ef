/*
 * Registers a macro at run time: the name and contents arguments become a DefinedMacro in the
 * parser's table, replacing any entry of that name.
 */
package netapp.mml.macro;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

/**
 * Macro that defines other macros.
 */
public class DefineMacro extends Macro
{
    /**
     * Expands the macro.
     */
    public void expand(Parser parser, NestedPairs args, java.io.Writer output)
    {
	String name = args.getNoRecursion("name");
	String contents = args.getNoRecursion("contents");

	if (name != null)
	{
	    // Lowercasing makes "Foo" and "foo" replace the same entry.
	    name = name.toLowerCase();
	    parser.m_table.remove(name);
	    parser.m_table.put(name, new DefinedMacro(name, contents));
	}
    }

    public DefineMacro()
    {
	super("define", true /* Don't expand contents */);
    }
}
