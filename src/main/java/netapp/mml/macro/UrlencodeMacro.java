/*
 * Expands a urlencode tag by writing its value attribute URL-encoded with URLEncoder, or an HTML
 * comment when the attribute is missing.
 */
package netapp.mml.macro;

import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

/**
   Implements &lt;urlencode value="<I>string</I>"&gt;
*/

public class UrlencodeMacro extends Macro {

    public
    UrlencodeMacro() {
        super("urlencode", false);
    }

    public void
    expand(Parser p, NestedPairs args, Writer os)
         throws IOException {
        String s = args.getNoRecursion("value");
        if (s==null) {
            os.write("<!-- No value provided? -->");
            return;
        }
        // For example, "a b&c" is written as "a+b%26c".
        os.write(URLEncoder.encode(s));
    }
}
