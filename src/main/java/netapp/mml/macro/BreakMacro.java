package netapp.mml.macro;

import netapp.mml.MMLBreakException;
import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

/**
 * The "break" macro. This causes execution of macro contents to stop. Usually
 * used within loop macros.
 */
public class BreakMacro extends Macro
{
    /**
     * Throws a break macro exception. No output is generated.
     */
    public void expand(Parser parser, NestedPairs args, java.io.Writer output)
	throws MMLBreakException
    {
	// Unwinds out of the current expansion; an enclosing loop such as the for macro catches it and
	// stops iterating.
	throw new MMLBreakException();
    }

    public BreakMacro()
    {
	// The false flag is passed to the Macro constructor; the other macros pass true where they
	// must not expand contents.
	super("break", false);
    }
}
