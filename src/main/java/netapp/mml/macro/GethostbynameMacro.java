/*
 * Expands a gethostbyname tag by resolving its host attribute through EtcHosts and writing the
 * result to the output writer.
 */
package netapp.mml.macro;

import java.io.IOException;
import java.io.Writer;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.EtcHosts;
import netapp.util.NestedPairs;

/**
   Implements &lt;gethostbyname host="<I>host</I>"/&gt;
*/

public class GethostbynameMacro extends Macro {

    public
    GethostbynameMacro() {
        super("gethostbyname", false);
    }

	/**
	 * expands the macro
	 */
    public void
	expand(Parser p, NestedPairs args, Writer os)
         throws IOException {
			String resolv = args.getNoRecursion("host");
			String name = null;

			// A missing host attribute or a null lookup result ends expansion silently, with
			// nothing written.
			if (resolv==null || (name = EtcHosts.getHostByName(resolv))==null)
				return;
			os.write(name);
		}
}
