package netapp.mml.macro;

import java.io.Writer;
import java.util.Enumeration;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

/**
   Implements &lt;set [<I>name</I>="<I>value</I>"]
   &gt;...&lt;/set&gt;
   Contents of subtree are ignored.
*/

public class SetMacro extends Macro {

    public
    SetMacro() {
        super("set", false);
    }

    public void
    expand(Parser parser, NestedPairs args, Writer os) {
        // Each attribute of the tag becomes a variable one frame out, so the values outlive this
        // tag.
        for (Enumeration names = args.getNamesNoRecursion();
             names.hasMoreElements(); ) {
            String aname = (String) names.nextElement();
            // The value is read with the recursive get, although only this tag's own names are
            // visited.
            String value = args.get(aname);
            // set in the next outer frame out
            VariableMacro.setVariable(args.parent(),
                                      aname,
                                      value);
        }
    }
}
