/*
 * Expands an if block by splitting its contents at the first else tag outside any nested if,
 * expanding the condition attribute against the same arguments, and then expanding only the chosen
 * part to the output.
 */
package netapp.mml.macro;

import java.io.IOException;
import java.io.Writer;

import netapp.mml.MMLException;
import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.mml.Tokenizer;
import netapp.util.NestedPairs;

/**
   Implements &lt;if condition="<I>condition</I>"&gt;...&lt;/if&gt;
*/

public class IfMacro extends Macro {

    public
    IfMacro() {
        super("if", true);
    }

    public void
    expand(Parser parser, NestedPairs args, Writer os)
         throws IOException, MMLException {
        String contents = args.getNoRecursion("contents");
        String cond = args.getNoRecursion("condition");
        Branches br_ = parseToUnnestedElse(parser, contents);
        String c =
            parser.expandToString(cond, args);
        // Any non-empty expansion counts as true, so a condition expanding to "0" still picks the
        // first part; null or empty picks the second.
        if (c != null && c.length() != 0) {
            parser.expand(br_.m_ifyes, args, os);
        } else {
            parser.expand(br_.m_ifno, args, os);
        }
    }

    /**
     * Rebuilds the first part from each token's raw text while counting if nesting, so an else
     * belonging to an inner if stays in the first part.
     */
    private Branches
    parseToUnnestedElse(Parser parser, String contents) {
        Tokenizer toke = new Tokenizer(contents, parser.m_table);
	StringBuffer ifyes = new StringBuffer(32);
	int if_level = 0;
            outer_loop:
	for (;;) {
	    int tok = toke.nextToken();
	    switch (tok) {
                case Tokenizer.VARIABLE:
                case Tokenizer.TEXT:
                    // At depth zero the else marker is matched case-insensitively as "<else" raw
                    // text; nextChar skips one more character and advanceTo takes the remainder as
                    // the second part.
                    if (toke.rawValue.equalsIgnoreCase("<else")
                        && if_level == 0) {
                        toke.nextChar();
                        return
                            new Branches(ifyes.toString(),
                                         toke.advanceTo("\0"));
                    }
                    ifyes.append(toke.rawValue);
                    break;
                case Tokenizer.BEGTAG:
                    if (toke.tagName != null && toke.tagName.equalsIgnoreCase("if"))
                        if_level++;
                    ifyes.append(toke.rawValue);
                    break;
                case Tokenizer.ENDTAG:
                    if (toke.tagName != null && toke.tagName.equalsIgnoreCase("if")
                        && if_level > 0)
                        if_level--;
                    ifyes.append(toke.rawValue);
                    break;
                // With no top-level else, all contents form the first part and the second part is
                // empty.
                case Tokenizer.EOF:
                    break outer_loop;
                    
                default:	/* other tokens are dropped */
                    break;
	    }
	}
	return new Branches(ifyes.toString(), "");
    }

    private class Branches {
        public Branches(String ifyes, String ifno) {
            m_ifyes = ifyes;
            m_ifno = ifno;
	}
        public String m_ifyes;
        public String m_ifno;
    }
}
