package Snmp;

import java.util.Vector;

/**
 * Parses a command line against a list of option names.  An option whose
 * value is "None" is a flag and becomes "Set" when given; any other option
 * takes the next argument as its value.  The rest are in remArgs.
 */
public class ParseOptions {

    public String[] remArgs;
    String usage;

    public ParseOptions(String[] argv, String[] names, String[] values, String usage) {
        this.usage = usage;
        Vector rest = new Vector();
        for (int i = 0; i < argv.length; i++) {
            int j = 0;
            while (j < names.length && !names[j].equals(argv[i]))
                j++;
            if (j == names.length) {
                // An unknown word that starts with "-" is a usage error, which exits the process;
                // a lone "-" passes through to remArgs.
                if (argv[i].startsWith("-") && argv[i].length() > 1)
                    usage_error();
                rest.addElement(argv[i]);
            } else if ("None".equals(values[j]) || "Set".equals(values[j])) {
                values[j] = "Set";
            } else {
                // An option that takes a value must not be the last argument.
                if (i + 1 >= argv.length)
                    usage_error();
                values[j] = argv[++i];
            }
        }
        remArgs = new String[rest.size()];
        rest.copyInto(remArgs);
    }

    public void usage_error() {
        System.err.println("Usage: " + usage);
        System.exit(1);
    }
}
