package netapp.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * Static accessors for logging to syslog.  Provides a much easier method
 * for logging debugging messages, warnings, and exceptions.
 *
 */
public class Log
{

    public static final String DEBUG_KEY_PREFIX = "state.debug";

    /**
     * Log an exception and stacktrace if  state.debug.exceptions == true.
     * @param e The exception to be logged.
     * @param msg Message to print with the exception.
     */
    public static void exception(Throwable e, String msg)
    {
        // The message always goes to syslog; the stack trace only when state.debug.exceptions is
        // "true".
        ONTAP.syslog(ONTAP.LOG_ERR, "Exception: " + msg + " msg=" + e.getMessage() +
                " e=" + e);
        if (Log.isDebugging("exceptions"))
        {
            String str = Log.stacktrace(e);
            ONTAP.syslog(ONTAP.LOG_ERR, "Exception stacktrace: " + str);
        }
    }

    /** Log a message to the syslog if state.debug is set. */
    public static void debug(String msg)
    {
        Log.debug(null, msg);
    }

    /**
     * Log a debugging message to the syslog if state.debug.key
     * is set.
     */
    public static void debug(String key, String msg)
    {
        if (isDebugging(key))
        {
            ONTAP.syslog(ONTAP.LOG_NOTICE, msg);
        }
    }

    /**
     * Return true if debugging for key is enabled.
     */
    public static boolean isDebugging(String key)
    {
        // A null key checks "state.debug" itself; key "x" checks "state.debug.x".
        String k = DEBUG_KEY_PREFIX;

        if (key != null)
        {
            k += "." + key;
        }
        String val = Registry.getAndLogError(k, "false");

        // Only the exact lowercase "true" enables debugging.
        return val.equals("true");
    }

    /**
     * Return a string containing the stack trace from the given exception.
     * @param e The exception.
     */
    public static String stacktrace(Throwable e)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintWriter out = new PrintWriter(bytes);
        e.printStackTrace(out);
        // PrintWriter buffers internally; without the flush the byte array could still be empty.
        out.flush();
        return bytes.toString();
    }
}
