package netapp.mml.macro;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import netapp.mml.Macro;
import netapp.mml.Parser;
import netapp.util.NestedPairs;

/**
 * Value converter and formatter macro. Converts an input of 1536 Bytes
 * to "1.50&amp;nbsp;KB".
 *
 * <PRE>
        <CONVERT:
            input=&fsinfo.thfsh;
            input-units=KB
            output-units=GB
            significant-digits=3
            output-separator="&nbsp;&nbsp;"
            verbose=yes
            hide-output-units=no
         /CONVERT>
 *
 * </PRE>
 *
 * <P>
 * The &quot;input&quot; argument is required; all others are optional.
 * &quot;Input&quot; specifies the value to convert.
 * &quot;Input-units&quot; is the units the input is in. Valid
 * input-units are those listed below. If no table knows the input-units,
 * the value is written unconverted with the units-string &quot;???&quot;.
 *
 * <P>
 * If &quot;output-units&quot; is supplied, the output is always generated
 * in those units. If &quot;output-units&quot; is NOT supplied, it converts
 * to the largest/appropriate units it can, adding the units string (e.g.,
 * &quot;MB&quot;) to the end of the number.
 *
 * <P>
 * &quot;Significant-digits&quot; (default 3) controls how many digits
 * of the converted value are shown.
 *
 * <P>
 * If &quot;format&quot; is supplied, it is used as a DecimalFormat pattern
 * instead of the default formatting.
 *
 * <P>
 * The &quot;output-separator&quot; separates the converted number from the
 * units-string that is &quot;stuck onto the end&quot;. If the separator is not
 * supplied and the units-string is greater than one character, the separator
 * defaults to &amp;nbsp; to be attractive. If you want NO separator, set the
 * separator to &quot;&quot;.
 *
 * <P>
 * If &quot;hide-output-units&quot; is true, the units-string (e.g., &quot;MB&quot;
 * is not added to the converted value.
 *
 * <P>
 * If &quot;verbose&quot; is true, the long units-string (e.g.,
 * &quot;MBytes&quot;) is used instead of the short one (e.g., &quot;MB&quot;).
 *
 * <P>
 * If &quot;debug&quot; is supplied, the input value and input-units are
 * written as an HTML comment.
 *
 * <P>
 * The input, once normalized, is held in a long and
 * cannot exceed 2**63-1, or 9,223,372,036,854,775,807.
 *
 * <H3>Conversions</H3>
 *
 * <P>Units are matched ignoring case. Byte units:
 * Bytes, KB/KBytes, MB/MBytes, GB/GBytes, TB/TBytes, PB/PBytes
 * (powers of 1024).
 *
 * <P>Count units: &quot;&quot;, k/thousand, m/million, b/billion,
 * t/trillion, quad/quadrillion (powers of 1000).
 */
public class ConvertMacro extends Macro
{
    ////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////

    //
    // Powers of 1024
    // ^^^^^^^^^^^^^^
    private static final long K    = 1024L;
    /**
     * Each binary unit is 1024 times the one below; E is 2**60, still within a long.
     */
    private static final long M    = 1024L * 1024L;
    private static final long G    = 1024L * 1024L * 1024L;
    private static final long T    = 1024L * 1024L * 1024L * 1024L;
    private static final long P    = 1024L * 1024L * 1024L * 1024L * 1024L;
    private static final long E    = 1024L * 1024L * 1024L * 1024L * 1024L * 1024L;

    //
    // Powers of ten
    // ^^^^^^^^^^^^^
    private static final long k     = 1000L;
    /**
     * Decimal multipliers for the count table; quin is 10**18, still below 2**63-1.
     */
    private static final long m     = 1000L * k;
    private static final long g     = 1000L * m;
    private static final long t     = 1000L * g;
    private static final long quad  = 1000L * t;
    private static final long quin  = 1000L * quad;

    /**
     * A table entry with this minimum gets whole numbers only, with no forced integer digits.
     */
    private static final int NO_MINIMUM = 0;


    ////////////////////////////////////////////////////////////////////////////
    // Inner class: Conversion
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Holds one conversion table entry
     */
    private class Conversion
    {
	/**
	 * The divisor equals the entry's unit size, so value / divisor gives the count in that unit.
	 */
	public long divisor;		// Value to divide by
	/**
	 * The entry applies once the normalized value is at least this; entries are ordered by rising
	 * threshold.
	 */
	public long threshold;		// Lowest value this entry applies to
	/**
	 * Number of integer digits the entry's range produces, e.g. 2 for 10 KB up to 99 KB; compared
	 * with the requested significant digits.
	 */
	public int minIntegerDigits;	// Minimum number of digits
	public String outputUnitsShort;	// Short output-units (e.g., MB)
	public String outputUnitsLong;	// Long output-units (e.g., MBytes)

	public String toString()
	{
	    return "<= "+threshold+" /= "+divisor+" becomes "+outputUnitsLong;
	}

	public Conversion(long threshold, long divisor, int sigdigits, String sos,
		String slo)
	{
	    this.threshold = threshold;
	    this.divisor = divisor;
	    this.minIntegerDigits = sigdigits;
	    this.outputUnitsShort = sos;
	    this.outputUnitsLong = slo;
	}
    }

    private static class NoSuchConversionException extends Exception
    {
	private final ConvertMacro macro;

	public NoSuchConversionException(ConvertMacro m, String message)
	{
	    super(message);
	    macro = m;
	}
    }
    

    ////////////////////////////////////////////////////////////////////////////
    // Data
    ////////////////////////////////////////////////////////////////////////////

    private Conversion byteTable[];	// Used for byte-related conversions
    private Conversion numberTable[];	// Used for general-purpose conversions

    ////////////////////////////////////////////////////////////////////////////
    // Methods related to finding the correct table
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Helper to findTable().
     * @return true if units found in table, false otherwise
     */
    private static boolean tableMatches(Conversion table[], String units)
    {
	boolean found = false;

	for (int i = 0; i < table.length; i++)
	{
	    Conversion c = table[i];
	    // Short and long names both match, ignoring case, so "kb" and "KBYTES" find the same
	    // table.
	    if (units.equalsIgnoreCase(c.outputUnitsShort)
	     || units.equalsIgnoreCase(c.outputUnitsLong))
	    {
		found = true;
		break;
	    }
	}

	return found;
    }

    /**
     * Figures out which table to use based on input-units.
     *
     * @return the table containing the units
     */
    private Conversion[] findTable(String units)
	throws NoSuchConversionException
    {
	Conversion[] rv = null;

	// First table we like best
	if (tableMatches(byteTable, units))
	{
	    rv = byteTable;
	}
	// Second table we like next best
	else if (tableMatches(numberTable, units))
	{
	    rv = numberTable;
	}

	// Raise an exception. Note this method is only called from within
	// a table-related method, so it can write out a nice diagnostic message.
	else
	{
	    throw new NoSuchConversionException(this,
		"There is no conversion table for input-units '"+units+"'");
	}

	return rv;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Methods for finding the correct conversion within a table
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Normalizes a value to the lowest output units in its table. For
     * example, "12 k" becomes 12000.
     *
     * @return lowest-order representation, or the input if the units
     * are not found
     */
    private long normalize(double input, String units)
	throws NoSuchConversionException
    {
	Conversion[] conversions = findTable(units);
	// Scales the input to the table's base unit, e.g. 1.5 KB becomes 1.5 * 1024 = 1536 bytes. The
	// cast truncates any fraction and clamps at Long.MAX_VALUE.
	for (int i = 0; i < conversions.length; i++)
	{
	    Conversion c = conversions[i];
	    if (units.equalsIgnoreCase(c.outputUnitsShort)
	     || units.equalsIgnoreCase(c.outputUnitsLong))
	    {
		return (long)(input * c.divisor);
	    }
	}

	// Not reached while findTable succeeds, since findTable has already found the units in this
	// table.
	return (long) input;
    }

    /**
     * Chooses the conversion for a normalized value: the highest table
     * entry whose threshold the value reaches, limited to entries with the
     * requested output-units if any were given.
     */
    private Conversion findConversion(long value, String units, String ous)
	throws NoSuchConversionException
    {
	Conversion[] conversions = findTable(units);

	// From the upper end, try to match a value to a table entry
	for (int i = conversions.length - 1; i >= 0; i--)
	{
	    Conversion c = conversions[i];

	    // Only entries with the requested output-units qualify
	    if (ous == null
	     || ous.equalsIgnoreCase(c.outputUnitsShort)
	     || ous.equalsIgnoreCase(c.outputUnitsLong))
	    {
		if (value >= c.threshold)
		{
		    return c;
		}
	    }
	}

	// If output-units was specified by the user but the value is below
	// every matching threshold, use the first entry with those units.
	if (ous != null)
	{
	    // With output-units given and a value below every matching threshold, the smallest entry
	    // in those units is used, e.g. 100 bytes as KB gives 0.1 with 1 integer digit.
	    for (int i = 0; i < conversions.length; i++)
	    {
		Conversion c = conversions[i];
		if (ous.equalsIgnoreCase(c.outputUnitsShort)
		 || ous.equalsIgnoreCase(c.outputUnitsLong))
		{
		    return c;
		}
	    }
	}

	// If there's still no conversion, fail
	throw new NoSuchConversionException(this,
	    "There is no conversion for output-units '"+ous+"'");
    }


    ////////////////////////////////////////////////////////////////////////////
    // Build the number format for a conversion, or use the user's pattern.
    ////////////////////////////////////////////////////////////////////////////

    private static NumberFormat buildFormat(
	    Conversion c, int requestedDigits, String predefinedFormat)
    {
	// A user pattern overrides all significant-digit logic.
	if (predefinedFormat != null)
	{
	    return new DecimalFormat(predefinedFormat);
	}

	// Positive when the value has more integer digits than requested, negative when fraction
	// digits must make up the count.
	int difference = c.minIntegerDigits - requestedDigits;
	NumberFormat rv = NumberFormat.getNumberInstance();

	// ROUNDS, NEVER TRUNCATES

	if (c.minIntegerDigits == NO_MINIMUM)
	{
	    rv.setMaximumFractionDigits(0);
	}
	else if (difference == 0)
	{
	    rv.setMaximumFractionDigits(0);
	    rv.setMinimumIntegerDigits(requestedDigits);
	}
	else if (difference > 0)
	{
	    // There are "difference" more digits than requested
	    rv.setMaximumFractionDigits(0);
	    rv.setMinimumIntegerDigits(requestedDigits);
	}
	else
	{
	    // There are "abs(difference)" more digits than requested
	    rv.setMinimumFractionDigits(-difference);
	    rv.setMaximumFractionDigits(-difference);

	    // Put out every last integer digit even though all bets are off.
	    // Don't let a rounding on the fraction part mess that up.
	    rv.setMinimumIntegerDigits(c.minIntegerDigits);
	}

	return rv;
    }


    ////////////////////////////////////////////////////////////////////////////
    // Write the separator and the units-string.
    ////////////////////////////////////////////////////////////////////////////

    private void writeOutputSeparator(
	    String outputUnits,
	    String outputSeparator,
	    java.io.Writer output)
    throws java.io.IOException
    {
	// Figure out the separator. With no user-specified separator,
	// we write an &nbsp; before a multi-character units-string for
	// purties sake.
	String separator = outputSeparator;
	// A null separator means none was supplied; an explicit "" is kept and writes nothing.
	if (separator == null)
	{
	    if (outputUnits != null && 1 < outputUnits.length())
	    {
		separator = "&nbsp;";
	    }
	    else
	    {
		separator = "";
	    }
	}

	output.write(separator);
	// outputUnits comes from a Conversion and is never null on this path.
	output.write(outputUnits);

	return;
    }

    /**
     * Returns false if the string is null, "", "no", "off" or "0"
     * (ignoring case); true otherwise.
     */
    private static boolean strAsBoolean(String s)
    {
	if (s == null)
	{
	    return false;
	}
	if (s.length() == 0)
	{
	    return false;
	}
	// Any other non-empty value, including "yes" or a typo, counts as true.
	if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off")
		|| s.equalsIgnoreCase("0"))
	{
	    return false;
	}
	return true;
    }


    ////////////////////////////////////////////////////////////////////////////
    // The MML macro interface method
    ////////////////////////////////////////////////////////////////////////////

    public void expand(Parser parser, NestedPairs nps, java.io.Writer output)
	throws java.io.IOException
    {
	// Gather client-passed data
	// ^^^^^^^^^^^^^^^^^^^^^^^^^
	String arg_input = nps.getNoRecursion("input", "");
	String arg_inputUnits = nps.getNoRecursion("input-units", "");
	String arg_sigdigs = nps.getNoRecursion("significant-digits", "3");
	String arg_ou = nps.getNoRecursion("output-units");
	String arg_hou = nps.getNoRecursion("hide-output-units");
	String arg_os = nps.getNoRecursion("output-separator");
	String arg_verbose = nps.getNoRecursion("verbose");
	String arg_debug = nps.getNoRecursion("debug");
	String arg_format = nps.getNoRecursion("format");

	// Or die trying. We need an input argument
	if (arg_input == null || arg_input.length() <= 0)
	{
	    output.write("<!-- The convert macro requires an input parameter. -->");
	    return;
	}

	// Ok, get the input (convert from String to double first)
	double rawInputValue;
	try
	{
	    // Accepts any Java double literal, including exponents such as 1e6.
	    rawInputValue = Double.valueOf(arg_input).doubleValue();
	}
	catch (NumberFormatException nfe)
	{
	    output.write("<!-- Can't convert input '"+arg_input+"' to a number."
		+" -->");
	    // The raw input is still written after the diagnostic, so the page shows the unconverted
	    // value.
	    output.write(arg_input);
	    return;
	}

	// Convert the significant-digits argument
	int requestedSigdigs;
	try
	{
	    requestedSigdigs = Integer.valueOf(arg_sigdigs).intValue();
	}
	catch (Exception e)
	{
	    requestedSigdigs = 3;
	    output.write("<!-- Can't convert significant-digits '"
		    +arg_sigdigs+"' to integer; using "
		    +requestedSigdigs+" instead. -->");
	}

	// Ensure it converts to a positive integer
	if (requestedSigdigs <= 0)
	{
	    // Zero or negative digits would make the format calculation meaningless, so the floor is
	    // 1.
	    requestedSigdigs = 1;
	    output.write("<!-- The significant-digits '"
		    +arg_sigdigs+"' must be positive; using "
		    +requestedSigdigs+" instead. -->");
	}


	// Normalize to the input units. Then figure out which conversion will
	// apply against it.
	long inputValue;
	Conversion c;
	
	try
	{
	    // normalize and findConversion both throw for unknown units, which falls through to the
	    // fallback below.
	    inputValue = normalize(rawInputValue, arg_inputUnits);
	    c = findConversion(inputValue, arg_inputUnits, arg_ou);
	}
	catch (NoSuchConversionException nsce)
	{
	    // No conversion fits these units.
	    output.write("<!-- "+nsce.getMessage()+" -->");

	    // The conversion we use is no conversion.
	    inputValue = (long)rawInputValue;
	    // The fallback divides by 1 and uses Integer.MAX_VALUE digits, so buildFormat takes the
	    // "more digits than requested" branch and prints the whole number with "???" units.
	    c = new Conversion(0, 1, Integer.MAX_VALUE, "???", "???");
	}

	// Build an appropriate format and use it
	NumberFormat format = buildFormat(c, requestedSigdigs, arg_format);

	// Write an optional debugging string
	if (arg_debug != null && arg_debug.length() > 0)
	{
	    output.write("<!-- "+rawInputValue+" "+arg_inputUnits+" -->");
	}

	// Floating-point division allows fractional output, e.g. 1536.0 / 1024.0 = 1.5.
	output.write(format.format( ((double)inputValue) / ((double)c.divisor)));

	if (!strAsBoolean(arg_hou)) // -> !hide-output-units
	{
	    String outputUnits;
	    if (strAsBoolean(arg_verbose))
	    {
		outputUnits = c.outputUnitsLong;
	    }
	    else
	    {
		outputUnits = c.outputUnitsShort;
	    }

	    writeOutputSeparator(outputUnits, arg_os, output);
	}
    }


    ////////////////////////////////////////////////////////////////////////////
    // Constructor: builds the conversion tables
    ////////////////////////////////////////////////////////////////////////////

    public ConvertMacro()
    {
	// Expand the contents
	super("convert", false);

	// byteTable is used for general-purpose storage-related conversions
	byteTable = new Conversion[]
	{
	    new Conversion(0,	1,		 NO_MINIMUM,	//   0
		"Bytes",	"Bytes"),
    
	    new Conversion(K,	K,		 1,	//   1
		"KB",		"KBytes"),
    
	    new Conversion(K *10,	K,		 2,	//   2
		"KB",		"KBytes"),
    
	    new Conversion(K*100,	K,		 3,	//   3
		"KB",		"KBytes"),
    
	    new Conversion(M,	M,		 1,	//   4
		"MB",		"MBytes"),
    
	    new Conversion(M*10,	M,		 2,	//   5
		"MB",		"MBytes"),
    
	    new Conversion(M*100,	M,		 3,	//   6
		"MB",		"MBytes"),
    
	    new Conversion(G,	G,		 1,	//   7
		"GB",		"GBytes"),
    
	    new Conversion(G*10,	G,		 2,	//   8
		"GB",		"GBytes"),
    
	    new Conversion(G*100,	G,		 3,	//   9
		"GB",		"GBytes"),
    
	    new Conversion(T,	T,		 1,	//   10
		"TB",		"TBytes"),
    
	    new Conversion(T*10,	T,		 2,	//   11
		"TB",		"TBytes"),
    
	    new Conversion(T*100,	T,		 3,	//   12
		"TB",		"TBytes"),
    
	    new Conversion(P,	P,		 1,	//   13
		"PB",		"PBytes"),
    
	    new Conversion(P*10,	P,		 2,	//   14
		"PB",		"PBytes"),
    
	    new Conversion(P*100,	P,		 3,	//   15
		"PB",		"PBytes")
	};

	// numberTable is used for things other than storage-related conversions
	numberTable = new Conversion[]
	{
	    new Conversion(0,		1,		 NO_MINIMUM,	//   0
		"",		""),

	    new Conversion(k,		k,		 1,	//   1
		"k",		"thousand"),

	    new Conversion(k * 10,	k,		 2,	//   2
		"k",		"thousand"),

	    new Conversion(k * 100,	k,		 3,	//   3
		"k",		"thousand"),

	    new Conversion(m,		m,		 1,	//   4
		"m",		"million"),

	    new Conversion(m * 10,	m,		 2,	//   5
		"m",		"million"),

	    new Conversion(m * 100,	m,		 3,	//   6
		"m",		"million"),

	    new Conversion(g,		g,		 1,	//   7
		"b",		"billion"),

	    new Conversion(g * 10,	g,		 2,	//   8
		"b",		"billion"),

	    new Conversion(g * 100,	g,		 3,	//   9
		"b",		"billion"),

	    new Conversion(t,		t,		 1,	//   10
		"t",		"trillion"),

	    new Conversion(t * 10,	t,		 2,	//   11
		"t",		"trillion"),

	    new Conversion(t * 100,	t,		 3,	//   12
		"t",		"trillion"),

	    new Conversion(quad,	quad,		 1,	//   13
		"quad",		"quadrillion"),

	    new Conversion(quad * 10,	quad,		 2,	//   14
		"quad",		"quadrillion"),

	    new Conversion(quad * 100,	quad,		 3,	//   15
		"quad",		"quadrillion")
	};
    }
}
