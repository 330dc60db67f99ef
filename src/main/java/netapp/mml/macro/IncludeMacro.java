/*
 * Expands an include tag by finding the named file on the search path held in the mml.searchPath
 * argument and inserting it: copied verbatim for format plain, loaded as name-value pairs for
 * format nv or a .nv name, otherwise expanded as markup. Pairs and markup use the enclosing frame,
 * args.parent(), and a file that is not found yields an HTML comment.
 */
package netapp.mml.macro;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import netapp.mml.MMLException;
import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.mml.SearchPath;
import netapp.mml.StringParser;
import netapp.util.NestedPairs;
import netapp.util.Pairs;

/**
   Implements &lt;include [file="<I>file</I>"]
   [format="<I>format</I>"]&gt;...&lt;/&gt;
*/

public class IncludeMacro extends Macro {
    public void
    expand(Parser parser, NestedPairs args, Writer os)
         throws IOException, MMLException {
	String file = args.getNoRecursion("file");
	String format = args.getNoRecursion("format");
	SearchPath path =
	    new SearchPath(args.get("mml.searchPath"));
		
	// With no format, the file is expanded as markup unless its name ends in .nv.
	if (format == null)
	    format = "mml";
		
	// Without a file attribute nothing is written.
	if ( file != null ){
            try {
                Reader reader;
                if ( format.equals("plain"))
                {
                    reader = new FileReader(path.findFile(file));
                    // Closing in finally releases the reader even when copying throws.
                    try {
                        copyFile(reader, os );
                    }
                    finally {
                        reader.close();
                    }
                }
                else {
                    reader = path.findFileReader(file);
                    try {
                        // Pairs are stored in the enclosing frame rather than in this tag's own
                        // arguments.
                        if ( file.endsWith(".nv") || "nv".equals(format) )
                            includePairs(parser, args.parent(), reader);
                        else
                            parser.expand(reader, args.parent(), os);
                    }
                    finally {
                        reader.close();
                    }
                }                    
            }
            catch (FileNotFoundException e) {
                os.write("<!-- File " +
                         file +
                         " not found. -->");
            }
        }
    }
		
    public
    IncludeMacro() {
        super("include", false);
    }

    /**
     * Reads 8192-char chunks until read returns zero or less; the wrapping BufferedReader is left
     * unclosed, since the caller closes the reader beneath it.
     */
    private static void
    copyFile(Reader reader, Writer writer) throws IOException {
        char[] buf = new char[8192];
        for (BufferedReader br = new BufferedReader(reader); ; ) {
            int count;
            count =
                br.read(buf, 0, buf.length);
            if (count <= 0)
                break;
            writer.write(buf, 0, count);
        }
    }
		
    public static void
    includePairs(Parser parser,
                 Pairs args,
                 Reader reader) {
	parser.parseNameValuePairs(args,
                                   new StringParser(reader));
    }

}
