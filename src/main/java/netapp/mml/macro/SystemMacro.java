package netapp.mml.macro;

import java.io.IOException;
import java.io.Writer;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;
import netapp.util.ONTAP;

/**
   Implements &lt;system cmd="<I>command</I>"&gt;
   The output from the command is inserted into the document.

 <P>
 Since the <TT>&amp;lt;</TT> character appears (unfortunately) in many
 system commands we have to substitute them with entities (&amp;lt; and
 &amp;gt; are currently the only chars handled).  This is done on the output of the
 <EM>system()</EM> call so the expansion macro can handle &lt; in
 text.  (We also expand tabs while we are going through the
 stream...)
*/

public class SystemMacro extends Macro {

    public
    SystemMacro() {
        super("system", false);
    }

    public void
    expand(Parser p, NestedPairs args, Writer os)
         throws IOException {
        String c = args.getNoRecursion("cmd");
        // A missing cmd attribute is reported inline rather than run.
        if (c==null) {
            os.write("<!-- No command provided? -->");
            return;
        }
        String results = ONTAP.systemGrab(c, ONTAP.SH_PRIV_ADVANCED);
	// lineno is the 1-based output column, used for tab stops. An escaped angle bracket counts as
	// one column.
	int lineno = 1,
	    tabskip = 8;
	byte[] bytes = results.getBytes();
	for (int i=0; i<bytes.length; i++) {
	    switch ((char)bytes[i]) {
                case '<':
                    os.write("&lt;");
                    lineno++;
                    break;
                case '>':
                    os.write("&gt;");
                    lineno++;
                    break;
                case '\t':
                    // Pads to the next multiple of 8. With 2 characters already on the line
                    // (lineno 3), count = 8 - 2 % 8 = 6.
                    int count = tabskip - ((lineno -1 ) % tabskip);
                    for (int j=0; j<count; j++) {
                        os.write(" ");
                        lineno++;
                    }
                    break;
                default:
                    os.write(bytes[i]);
                    if ('\n' == bytes[i])
                        lineno = 1;
                    else
                        lineno++;
                    break;
	    }
	}
    }
		
    private String
    suball(String orig, String search, String repl) {
        String s = orig;
        // Each pass rescans from the start, so a replacement containing the search text would
        // match again forever.
        if (repl.indexOf(search) >= 0) {
            ONTAP.syslog(ONTAP.LOG_WARNING,
                         "SystemMacro.suball: " +
                         "substituting " + search +
                         " with " + repl +
                         " would cause infinite loop");
            return s;
        }
	
        for (int i = s.indexOf(search);
             i >= 0;
             i = s.indexOf(search))
            s = s.substring(0, i) +
                repl +
                s.substring(i + search.length());
        return s;
    }
    private String
    tabexpand(String orig, int tabskip) {
        String s = orig;
        int i;
		
        while ((i=s.indexOf("\t")) >= 0) {
            // pad out to the next tab stop of the current line
            int spaces = tabskip - (i - s.lastIndexOf("\n", i) - 1) % tabskip;
            s = s.substring(0, i) +
                blanks(spaces) +
                s.substring(i+1);
        }
        return s;
    }
    private String
    blanks(int count) {
        StringBuffer buf = new StringBuffer();
        for (int i=0; i<count; i++)
            buf.append(" ");
        return buf.toString();
    }
}
