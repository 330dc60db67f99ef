package netapp.mml.macro;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

/**
 * Generic version of a foreign macro.
 */
public class ForeignMacro extends Macro
{
    private String m_value;

    /**
     * Expands the macro.
     */
    public void expand(Parser parser, NestedPairs args, java.io.Writer output)
    {
    }

    public ForeignMacro(String name)
    {
	// Only the name is passed, so the Macro constructor's default applies to content expansion.
	super(name);
    }
}
