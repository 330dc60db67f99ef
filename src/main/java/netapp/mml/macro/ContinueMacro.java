package netapp.mml.macro;

import netapp.mml.MMLContinueException;
import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

/**
 * The "continue" macro. This causes execution of the current contents
 * to stop, then tries to execute the contents as many times as permitted
 * by the loop's parameters. Usually used within loops.
 * A call to the break macro will stop the looping.
 */
public class ContinueMacro extends Macro
{
    /**
     * Throws a continue macro exception. No output is generated.
     */
    public void expand(Parser parser, NestedPairs args, java.io.Writer output)
	throws MMLContinueException
    {
	// Caught by an enclosing loop such as the for macro, which skips the rest of this pass and
	// moves to the next token.
	throw new MMLContinueException();
    }

    public ContinueMacro()
    {
	// Unlike break, the loop keeps going after this, so a continue outside any loop propagates to
	// whoever expands it.
	super("continue", false);
    }
}
