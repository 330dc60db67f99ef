package netapp.mml.macro;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.mml.StringParser;
import netapp.util.NestedPairs;

/**
 * The "format" macro. A wrapper for java's DecimalFormat.
 */
public class FormatMacro extends Macro
{
    public void expand(Parser parser,
			NestedPairs args,
			java.io.Writer output)
	throws java.io.IOException
    {
	// Defaults to no formatting
	String pattern = args.getNoRecursion("pattern", "");

	// Extract the arguments we were given. Type is ignored; number is
	// the one and only valid type when processed by Java's NumberFormat
	String typeArg = args.getNoRecursion("type", "number");
	String valueArg = args.getNoRecursion("value", "0");
	// The value may itself hold macros, so it is expanded before parsing.
	String value = parser.expandToString(valueArg, args);

	// Convert the value to a number
	// The default empty pattern still goes to DecimalFormat and formats as a plain number.
	DecimalFormat formatter = new DecimalFormat(pattern);
	double dval;

	try
	{
	    dval = (new Double(value)).doubleValue();
	}
	catch (Exception e)
	{
	    // Text that does not parse as a number is formatted as 0 instead of failing.
	    dval = 0.0;
	}

	// Format the value to the pattern
	output.write(formatter.format(dval));
    }
    

    private static void doOnePrintf(
	    Parser p,
	    String s,
	    String value,
	    Writer out)
	throws IOException
    {
	// The conversion spec is ignored; the value is written as is.
	out.write(value);
    }


    public static void doPrintf(
	    Parser parser,
	    String format,
	    NestedPairs nps,
	    Writer out)
	throws IOException
    {
	StringParser stringParser = new StringParser(format);

	String arg;
	int args = 0;

	// For each block of text up to a percent sign, do some writing for them
	while (true)
	{
	    // Text before each % is copied verbatim; at the end of the format the loop returns.
	    String preArg = stringParser.advanceTo("%");
	    out.write(preArg);

	    // If we're at the end return, else skip over the percent sign
	    if (-1 == stringParser.peekChar())
		return;
	    stringParser.nextChar();

	    // If the next char is another percent sign, point it out
	    if ('%' == stringParser.peekChar())
	    {
		// Skip the char [percent] and write out one
		stringParser.nextChar();
		out.write("%");
		continue;
	    }

	    // Read everything up to d, f or s
	    args++;
	    // The spec runs up to the first d, f or s; the conversion letter is appended below.
	    arg = stringParser.advanceTo("dfs");

	    // Fetch and expand the matching "argN" argument
	    String value = parser.expandToString(
		nps.getNoRecursion("arg"+Integer.toString(args)), nps);
	    
	    // Then pass it to doOnePrintf
	    arg += (char)(stringParser.nextChar());
	    doOnePrintf(parser, arg, value, out);
	}
    }

    /**
     * Constructor.
     */
    public FormatMacro()
    {
	super("format", false);
    }
}
