/*
 * Repeats the unexpanded contents once for each token of in, splitting on any character of
 * separator (space by default). Each pass gets a fresh NestedPairs built from args. The token is
 * bound to index (default "_"), and if index2 is set, the same-position token of in2 is bound to
 * it, or "" once in2 runs out. A break exception ends the loop, a continue skips to the next
 * token, and other macro errors propagate.
 */
package netapp.mml.macro;

import java.util.StringTokenizer;

import netapp.mml.MMLBreakException;
import netapp.mml.MMLContinueException;
import netapp.mml.MMLException;
import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

/**
 * The for macro. Expands contents once for each token of "in".
 */
public class ForMacro extends Macro
{
    public void expand(Parser parser, NestedPairs args, java.io.Writer output)
	throws java.io.IOException,MMLException
    {
	String contents = args.getNoRecursion("contents");

	if (contents != null)
	{
	    String index = args.getNoRecursion("index", "_");
	    String index2 = args.getNoRecursion("index2");
	    String in = args.getNoRecursion("in", "");
	    String in2 = args.getNoRecursion("in2", "");
	    String separator = args.getNoRecursion("separator", " ");
	    StringTokenizer st = new StringTokenizer(in, separator);
	    StringTokenizer st2 = new StringTokenizer(in2, separator);

	    while (st.hasMoreTokens())
	    {
		String tok = st.nextToken();
		String tok2;
		if (st2.hasMoreTokens())
		{
		    tok2 = st2.nextToken();
		}
		else
		{
		    tok2 = "";
		}
		NestedPairs newnps = new NestedPairs(args);

		newnps.set(index, tok);
		if (index2 != null)
		{
		    newnps.set(index2, tok2);
		}
		try
		{
		    parser.expand(contents, newnps, output);
		}
		catch (MMLException mmle)
		{
		    if (mmle instanceof MMLBreakException)
		    {
			break;
		    }
		    else if (mmle instanceof MMLContinueException)
		    {
			// Output written before the continue stays, and the loop moves on to the next token.
			continue;
		    }
		    else
		    {
			throw mmle;
		    }
		}
	    }
	}
    }

    public ForMacro()
    {
	super("for", true /* don't Expand contents */);
    }
}
