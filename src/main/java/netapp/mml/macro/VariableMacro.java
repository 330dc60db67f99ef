/*
 * Expands one variable reference in two stages. The static parsing methods split the reference
 * text into entries of a NestedPairs scope: name, subscript, separator, iterop, operation,
 * operand, patternN/operandN and format. expand later reads those entries back from the scope it
 * is given and resolves the name. It then does a plain lookup, takes a subscripted field, iterates
 * over names, or does a subscripted iteration, and passes the result through transformValue.
 * Finally it writes the value out or stores it with setVariable. The Parser and scope of the
 * current expand call are kept in fields that the lookup and formatting helpers read, so those
 * helpers only work after expand has set them.
 */
package netapp.mml.macro;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

import netapp.mml.Macro;
import netapp.mml.MacroTable;
import netapp.mml.Parser;
import netapp.mml.StringParser;
import netapp.mml.Tokenizer;
import netapp.util.NestedPairs;
import netapp.util.Pairs;
import netapp.util.SortableVector;

/*
 * Expands variable references:
 *
 *   foo              value of foo
 *   foo*  / foo+*    names under foo ("+" keeps dotted names whole)
 *   foo=* / foo+=*   values under foo
 *   foo*=* / foo+*=* name=value pairs under foo
 *   foo#  / foo+#    number of names under foo
 *   foo[n]           n-th field of the value; a leading non-digit sets the separator
 *   foo:-alt         alt if the value is unset or empty
 *   foo:+alt         alt if the value is set and not empty
 *   foo:?yes:no      yes if the value is set and not empty, otherwise no
 *   foo:=p1?v1:p2?v2 operand of the first pattern equal to the value (an empty pattern always matches)
 *   foo:~fmt         printf-style format applied to each element
 *   foo:=+n, :=-n, :=*n, :=/n   arithmetic on the value
 */
public class VariableMacro extends Macro {

    /**
     * Parser and scope of the current expand call, overwritten at each call and read by the
     * instance helpers below.
     */
    private Parser m_parser;
    private NestedPairs m_pairs;

    /**
     * Sets the value of a variable in the nearest enclosing scope that already defines it.
     * If no scope in the chain defines it, it is set in the given scope.
     * @param scope The scope within which the variable should set
     * @param name The name of the variable to set
     * @param value The value to assign to it
     */
    public static void setVariable (Pairs scope, String name, String value) {
	// Falls back to the starting scope, so a name that no level of the chain defines is created
	// where the caller asked.
	Pairs highestScope = scope;

	while (true) {
	    // A plain Pairs has no parent link and so ends the walk; it takes the value only if it
	    // already holds the name.
	    if (!(scope instanceof NestedPairs)) {
		if (scope.get (name) != null)
		    highestScope = scope;
		break;
	    }

	    NestedPairs nested = (NestedPairs)scope;
	    // getNoRecursion checks this level alone, so the loop stops at the nearest level that
	    // itself defines the name.
	    if (nested.getNoRecursion (name) != null) {
		highestScope = scope;

		break;
	    }

	    if (nested.parent() == null)
		break;

	    scope = nested.parent();
	}

	highestScope.set (name, value);
    }

    /**
     * With truncation on, keeps the text before the first dot and returns null when that head was
     * already produced. For example, "a.x", "a.y", "b" give "a", null, "b". Names without a dot
     * are recorded too, so a later "b.c" gives null. With truncation off, the name comes back
     * unchanged and nothing is recorded.
     */
    private String truncateIfNecessary (Vector truncatedVector, String candidateString, boolean truncateLongStrings) {
	if (truncateLongStrings) {
	    int dot = candidateString.indexOf ('.');
	    if (-1 != dot) {
		String sub = candidateString.substring(0, dot);

		if (truncatedVector.contains (sub))
		    return null;

		candidateString = sub;
	    }

	    truncatedVector.addElement (candidateString);
	}

	return candidateString;
    }

    private Vector getAllNames (String prefix) {
	// Every name under the prefix, sorted so that the expansion lists names in sorted order.
	SortableVector matchingKeysVector = m_pairs.getNamesVector (prefix);
	Vector finalVector = new Vector();
	String iterType = m_pairs.getNoRecursion ("iterop");
	boolean truncateLongStrings = true;
	int prefixLength = prefix.length();
	matchingKeysVector.sort();

	// The Recurse variants, written with "+", keep full dotted remainders instead of the first
	// component only.
	if ((iterType != null) && iterType.endsWith ("Recurse")) {
	    truncateLongStrings = false;
	}

	Enumeration e = matchingKeysVector.elements();
	Vector truncated = new Vector();
	while (e.hasMoreElements()) {
	    String candidateString = (String)e.nextElement();

	    // Strips the prefix: with prefix "net.", "net.a.x" becomes "a.x". A name no longer than
	    // the prefix is kept whole.
	    if (candidateString.length() > prefixLength)
		candidateString = candidateString.substring (prefixLength);

	    candidateString = truncateIfNecessary (truncated, candidateString, truncateLongStrings);

	    if (candidateString != null)  {
		finalVector.addElement (candidateString);
	    }
	}

	return (finalVector);
    }

    /**
     * Works in place on v and returns it. "*" keeps every element, a non-numeric subscript means
     * index 0, and an index past the end empties the vector. For example, ["a","b","c"] with "1"
     * gives ["b"] and with "5" gives [].
     */
    private static Vector sliceVector (Vector v, String subscript) {
	if (!subscript.equals ("*")) {
	    Object wantedElement;
	    int startingSubscript;

	    try {
		startingSubscript = Integer.parseInt (subscript);
	    } catch (NumberFormatException nfe) {
		startingSubscript = 0;
	    }

	    if (startingSubscript >= v.size()) {
		v.removeAllElements();
	    } else {
		wantedElement = v.elementAt (startingSubscript);
		v.removeAllElements();
		v.addElement (wantedElement);
	    }
	}

	return (v);
    }

    private void applyFormatToKeys (String format, String prefix, Vector v, Writer finalValueBuffer) throws IOException {
	applyFormatToString (format, prefix, v, finalValueBuffer);
    }

    private void applyFormatToValues (String format,
				      String prefix, Vector v, Writer finalValueBuffer)
	throws IOException {
	String value;
	// A child scope of m_pairs holds arg1, so the per-element binding is not written into the
	// macro's own entries.
	NestedPairs myEnv = new NestedPairs (m_pairs);

	for (int i = 0; i < v.size(); i++) {
	    // Values are looked up by the full name, prefix plus remainder, and names with no value
	    // are skipped. With a format no space is inserted, so the format must supply any
	    // separator.
	    value = m_pairs.get (prefix + (String)v.elementAt (i));
	    if (value != null) {
		if (format == null) {
		    if (i != 0) finalValueBuffer.write (" ");

		    finalValueBuffer.write (value);
		} else {
		    myEnv.set ("arg1", value);

		    FormatMacro.doPrintf (m_parser, format, myEnv, finalValueBuffer);
		}
	    }
	}
    }

    private void applyFormatToKeysAndValues (String format,
					     String prefix, Vector v, Writer finalValueBuffer)
	throws IOException {
	String value;
	NestedPairs myEnv = new NestedPairs (m_pairs);

	for (int i = 0; i < v.size(); i++) {
	    // A missing value becomes "" so every name is still printed. Output is "name=value" pairs
	    // split by spaces, or arg1 = name and arg2 = value when a format is given.
	    value = m_pairs.get (prefix+(String)v.elementAt (i), "");
	    if (format == null) {
		if (i != 0) finalValueBuffer.write (" ");

		finalValueBuffer.write ((String)v.elementAt (i));
		finalValueBuffer.write ("=");
		finalValueBuffer.write (value);
	    } else {
		myEnv.set ("arg1", (String)v.elementAt (i));
		myEnv.set ("arg2", value);

		FormatMacro.doPrintf (m_parser, format, myEnv, finalValueBuffer);
	    }
	}
    }

    /**
     * Writes the elements themselves; the prefix is not used on this path.
     */
    private void applyFormatToString (String format, String prefix, Vector v, Writer finalStringWriter)
	throws IOException {
	NestedPairs myEnv = new NestedPairs (m_pairs);

	for (int i = 0; i < v.size(); i++) {
	    if (format == null) {
		if (i != 0) finalStringWriter.write (" ");

		finalStringWriter.write ((String)v.elementAt (i));
	    } else {
		myEnv.set ("arg1", (String)v.elementAt (i));

		FormatMacro.doPrintf (m_parser, format, myEnv, finalStringWriter);
	    }
	}
    }

    /**
     * format and iterop come only from this macro's own entries. startsWith lets each Recurse
     * variant share its base branch. An unrecognised iterop writes nothing and yields "".
     */
    private String applyFormat (String input, Vector v) throws IOException {
	String format = m_pairs.getNoRecursion ("format");
	String iterType = m_pairs.getNoRecursion ("iterop");

	StringWriter finalValueBuffer = new StringWriter();
	if (iterType == null) {
	    applyFormatToString (format, input, v, finalValueBuffer);
	} else if (iterType.startsWith ("keyvalues")) {
	    applyFormatToKeysAndValues (format, input, v, finalValueBuffer);
	} else if (iterType.startsWith ("keys")) {
	    applyFormatToKeys (format, input, v, finalValueBuffer);
	} else if (iterType.startsWith ("values")) {
	    applyFormatToValues (format, input, v, finalValueBuffer);
	} else if (iterType.startsWith ("count")) {
	    // Counts the names after truncation: if foo holds "a.x", "a.y" and "b", foo# gives 2 and
	    // foo+# gives 3. Any format is ignored here.
	    finalValueBuffer.write (new Integer (v.size()).toString());
	}
	finalValueBuffer.flush();

	return (finalValueBuffer.toString());
    }

    private String getSubscriptedIteratedValue (String input, String subscript)
	throws IOException {
	// Collects the names first, truncated according to iterop, then picks one. For example,
	// foo*[1] with names a and b gives "b".
	Vector allNamesVector = getAllNames (input);
	Vector slice = sliceVector (allNamesVector, subscript);

	return (applyFormat (input, slice));
    }

    private String getIteratedValue (String input) throws IOException {
	Vector allNamesVector = getAllNames (input);

	return (applyFormat (input, allNamesVector));
    }

    private String getSubscriptedValue (String input, String subscript, String separator)
	throws IOException {
	// An unset or empty value gives "" without splitting or formatting.
	String fullValue = getValue (input);

	if ((fullValue == null) || (fullValue.length() == 0)) {
	    return ("");
	}

	Vector v = new Vector();
	StringParser sp = new StringParser (fullValue);

	// Each pass takes the text up to the separator, then nextChar steps over it; the loop ends
	// when peekChar reports end of input (-1).
	while (-1 != sp.peekChar()) {
	    v.addElement (sp.advanceTo (separator));
	    sp.nextChar();
	}

	// iterop is null on this path, so applyFormat writes the chosen field as is or through the
	// format.
	Vector slice = sliceVector (v, subscript);

	return (applyFormat (input, slice));
    }

    private String getValue (String key) {
	return (m_pairs.get (key));
    }

    public void expand (Parser parser, NestedPairs scope, Writer outputBuffer) throws IOException {
	m_parser = parser;
	m_pairs = scope;

	// Without a name entry nothing is written and no result is stored.
	String key = m_pairs.getNoRecursion ("name");
	if (key == null) {
	    return;
	}

	Object currentValue = null;
	// The name is expanded first, so it can be built from other variables.
	String keyName = m_parser.expandToString (key, scope);
	String subscript = m_pairs.getNoRecursion ("subscript");

	// Whitespace characters are the default separator for subscripted fields.
	String separator = m_pairs.getNoRecursion ("separator", " \t\r\n");

	String iterType = m_pairs.getNoRecursion ("iterop");
	// subscript and iterop together choose among the four lookups: plain, iterated, field of a
	// value, or element of the name list.
	if (subscript == null) {
	    if (iterType == null) {
		currentValue = getValue (keyName);
	    } else {
		currentValue = getIteratedValue (keyName);
	    }
	} else {
	    if (iterType == null) {
		currentValue = getSubscriptedValue (keyName, subscript, separator);
	    } else {
		currentValue = getSubscriptedIteratedValue (keyName, subscript);
	    }
	}

	String newValue = transformValue (keyName, (String)currentValue, outputBuffer);

	// Store the value in the named result variable, or write it out
	String newKey = m_pairs.getNoRecursion ("result");
	// An empty result name is treated the same as a missing one.
	if ((newKey == null) || (newKey.length() <= 0)) {
	    outputBuffer.write (newValue);
	} else {
	    newKey = m_parser.expandToString (newKey, m_pairs);
	    // Stored from the parent of the macro's scope, so the value reaches the caller's chain
	    // instead of the macro's own entries, and nothing is written to the output.
	    setVariable (m_pairs.parent(), newKey, newValue);
	}
    }

    public String transformValue (String keyName, String currentValue, Writer outputBuffer) throws IOException {
	// With no operation the value passes through unchanged, and null becomes "".
	String operation = m_pairs.getNoRecursion ("operation");
	String operand = m_pairs.getNoRecursion ("operand");
	String newValue = currentValue;

	if (operation != null) {
	    Double cv = null; Integer ciCV = null;
	    Double op = null; Integer ciOP = null;

	    // Each side is parsed both as double and as int; a failed parse counts as 0, so a
	    // non-numeric value acts as 0.
	    try {
		cv = new Double (currentValue);
	    } catch (Exception ue) {
		cv = new Double (0.0);
	    }

	    try {
		ciCV = new Integer (currentValue);
	    } catch (Exception ue) {
		ciCV = new Integer (0);
	    }

	    if (operand != null) {
		operand = m_parser.expandToString (operand, m_pairs);
		try {
		    op = new Double (operand);
		} catch (Exception e) {
		    op = new Double (0.0);
		}

		try {
		    ciOP = new Integer (operand);
		} catch (Exception e) {
		    ciOP = new Integer (0);
		}
	    }
	    // Integer arithmetic is used only when the operand has no '.' after its first character
	    // and the current value is an integral int; otherwise double arithmetic is used. For
	    // example, "7" :=/2 gives "3", "7" :=/2.0 gives "3.5", and "1.5" :=+1 gives "2.5".
	    if (operation.equals (":=/") || operation.equals ("div")) {
		if (operand.indexOf (".") > 0 || cv.doubleValue() != ciCV.intValue()) {
		    double out = cv.doubleValue();

		    // A zero divisor leaves the value unchanged, so "7" :=/0 gives "7".
		    if (0.0 != op.doubleValue()) out /= op.doubleValue();

		    newValue = new Double (out).toString();
		} else {
		    int outInt = ciCV.intValue();
		    if (ciOP.intValue() != 0) outInt /= ciOP.intValue();

		    newValue = new Integer (outInt).toString();
		}

	    } else if (operation.equals (":=*") || operation.equals ("mul")) {
		if (operand.indexOf (".") > 0 || cv.doubleValue() != ciCV.intValue()) {
		    newValue = new Double (cv.doubleValue() *
					   op.doubleValue()).toString();
		} else {
		    newValue = new Integer (ciCV.intValue() *
					    ciOP.intValue()).toString();
		}
	    } else if (operation.equals (":=+") || operation.equals ("add")) {
		if (operand.indexOf (".") > 0 || cv.doubleValue() != ciCV.intValue()) {
		    newValue = new Double (cv.doubleValue() +
					   op.doubleValue()).toString();
		} else {
		    newValue = new Integer (ciCV.intValue() +
					    ciOP.intValue()).toString();
		}
	    } else if (operation.equals (":=-") || operation.equals ("sub")) {
		if (operand.indexOf (".") > 0 || cv.doubleValue() != ciCV.intValue()) {
		    newValue = new Double (cv.doubleValue() -
					   op.doubleValue()).toString();
		} else {
		    newValue = new Integer (ciCV.intValue() -
					    ciOP.intValue()).toString();
		}
	    } else if (operation.equals (":-")) {
		if (currentValue == null || currentValue.length() == 0) {
		    // The operand is expanded only when it is used.
		    newValue = m_parser.expandToString (operand, m_pairs);
		} else {
		    newValue = currentValue;
		}

	    } else if (operation.equals (":+")) {
		if (currentValue == null || currentValue.length() == 0) {
		    // An unset value stays unset here and becomes "" at the end.
		    newValue = currentValue;
		} else {
		    newValue = m_parser.expandToString (operand, m_pairs);
		}

	    } else if (operation.equals (":=")) {
		// Tries pattern1, pattern2 and so on until the first missing index, expanding each pattern
		// before comparing it. An empty pattern matches even an unset value. If nothing matches,
		// the result is "".
		String matchString = currentValue;
		newValue = "";

		for (int key = 1; ; key++) {
		    String cmp = m_pairs.getNoRecursion ("pattern"+Integer.toString (key));
		    if (cmp == null)
			break;
		    cmp = m_parser.expandToString (cmp, m_pairs);
		    String thisBranchOperand = m_pairs.getNoRecursion
			("operand"+Integer.toString (key));

		    if (cmp.length() == 0 ||
			((matchString != null) && cmp.equals (matchString))) {
			newValue = m_parser.expandToString (thisBranchOperand, m_pairs);
			break;
		    }
		}
	    } else if (operation.equals (":?")) {
		// Only the chosen operand is expanded.
		String yesOperand = m_pairs.getNoRecursion ("yes-operand");
		String noOperand = m_pairs.getNoRecursion ("no-operand");
		if (currentValue == null || currentValue.length() == 0) {
		    newValue = m_parser.expandToString (noOperand, m_pairs);
		} else {
		    newValue = m_parser.expandToString (yesOperand, m_pairs);
		}
	    }
	}

	// Every path returns a string, never null.
	if (newValue == null)
	    return ("");

        return (newValue);
    }

    public static void parseStringForSubscript (Parser parser, String input, NestedPairs varTree) {
	// lastIndexOf keeps any earlier brackets in the name, and the split happens only when the text
	// ends with ']'.
	int subscriptIndex = input.lastIndexOf ('[');

	if (input.endsWith ("]") && (-1 != subscriptIndex)) {
	    String subscript;

	    varTree.set ("name", input.substring (0, subscriptIndex));
	    // The subscript is expanded in varTree, so it may itself contain references.
	    subscript = parser.expandToString
		(input.substring (subscriptIndex+1, input.length()-1),
		 varTree);

	    // A leading non-digit is the field separator
	    if (subscript.length() > 0 && "0123456789".indexOf (subscript.charAt (0)) < 0) {
		// For example, "list[,2]" sets separator "," and subscript "2", which selects the third
		// comma-separated field.
		varTree.set ("separator", subscript.substring (0, 1));
		subscript = subscript.substring (1);
	    }

	    varTree.set ("subscript", subscript);
	}
    }

    private static void doOperation (Tokenizer tokenizer, NestedPairs varTree) {
	String operation = "";

	operation += (char)tokenizer.nextChar();
	operation += (char)tokenizer.nextChar();

	if ("*/-+".indexOf (tokenizer.peekChar()) >= 0) {
	    operation += (char)tokenizer.nextChar();
	}

	varTree.set ("operation", operation);

	if (operation.equals (":?")) {
	    // The yes-operand runs up to ':' and the no-operand takes the rest.
	    varTree.set ("yes-operand", tokenizer.advanceToEndOfVariable (":"));

	    if (':' == tokenizer.peekChar()) {
		tokenizer.nextChar();
		varTree.set ("no-operand", tokenizer.advanceToEndOfVariable());
	    }
	} else if (operation.equals (":=")) {
	    int i = 1;

	    // Branches "p?v" are separated by ':' and stored as patternN/operandN, the numbering
	    // transformValue reads. For example, ":=a?1:b?2:?3" stores a/1, b/2 and an empty pattern
	    // with 3 that matches anything else.
	    while (-1 != tokenizer.peekChar()) {
		String thisBranch = tokenizer.advanceToEndOfVariable ("?");

		if ('?' == tokenizer.peekChar()) {
		    String thisBranchOperand;

		    varTree.set ("pattern"+Integer.toString (i), thisBranch);

		    tokenizer.nextChar();
		    thisBranchOperand = tokenizer.advanceToEndOfVariable (":");

		    varTree.set ("operand"+Integer.toString (i), thisBranchOperand);
		}

		if (':' == tokenizer.peekChar()) {
		    tokenizer.nextChar();
		}

		i++;
	    }
	} else if (operation.equals (":~")) {
	    // The format takes the rest of the input.
	    varTree.set ("format", tokenizer.advanceTo (""));
	} else {
	    String operand =tokenizer.advanceTo ("");
	    varTree.set ("operand", operand);
	}
    }

    public static void parseString (Parser parser, String input, NestedPairs varTree, MacroTable blockTable) {
	Tokenizer tokenizer = new Tokenizer (input, blockTable);

	String varString;

	// The reference text before the operation's ':' is the variable part.
	varString = tokenizer.advanceToEndOfVariable (":");

	varTree.set ("name", varString);
	// The subscript is split off before the iterop suffix is stripped, so "foo*[1]" ends with name
	// "foo", subscript "1" and iterop keys.
	parseStringForSubscript (parser, varString, varTree);

	switch (tokenizer.peekChar()) {
	case ':':
	    doOperation (tokenizer, varTree);
	    break;

	default:
	    break;
	}

	String varName = varTree.get ("name");
	// Order matters: several suffixes end with shorter ones tested later ("+*=*" ends with "*=*",
	// "=*" ends with "*"), so the longer suffixes must be tested first.
	if (varName.endsWith ("+*=*")) {
	    varName = varName.substring (0, varName.length()-"+*=*".length());
	    varTree.set ("iterop", "keyvaluesRecurse");
	} else if (varName.endsWith ("*=*")) {
	    varName = varName.substring (0, varName.length()-"*=*".length());
	    varTree.set ("iterop", "keyvalues");
	} else if (varName.endsWith ("+=*")) {
	    varName = varName.substring (0, varName.length()-"+=*".length());
	    varTree.set ("iterop", "valuesRecurse");
	} else if (varName.endsWith ("=*")) {
	    varName = varName.substring (0, varName.length()-2);
	    varTree.set ("iterop", "values");
	} else if (varName.endsWith ("+*")) {
	    varName = varName.substring (0, varName.length()-"+*".length());
	    varTree.set ("iterop", "keysRecurse");
	} else if (varName.endsWith ("*")) {
	    varName = varName.substring (0, varName.length()-"*".length());
	    varTree.set ("iterop", "keys");
	}  else if (varName.endsWith ("+#")) {
	    varName = varName.substring (0, varName.length()-"+#".length());
	    varTree.set ("iterop", "countRecurse");
	} else if (varName.endsWith ("#")) {
	    varName = varName.substring (0, varName.length()-"#".length());
	    varTree.set ("iterop", "count");
	}

	varTree.set ("name", varName);
    }

    public void parse (Parser parser, String input, NestedPairs varTree) {
	// Passes the parser's m_table as the block table for the tokenizer.
	parseString (parser, input, varTree, parser.m_table);
    }

    public VariableMacro() { super ("variable", false); }
}
