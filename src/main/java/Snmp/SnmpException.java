package Snmp;

/**
 * SnmpException can be thrown if the any errors occur
 * within an API call or occurs in the protocol.
 */
public class SnmpException extends Exception
{
    public static String exceptionString(byte code)
    {
        // Codes 0 to 5 match the SNMP_ERR_* constants in SnmpAPI; any other value gets the generic
        // message.
        if( code == SnmpAPI.SNMP_ERR_NOERROR )
            return("No Error.");
        else if( code == SnmpAPI.SNMP_ERR_TOOBIG )
            return("Response message would have been too large.");
        else if( code == SnmpAPI.SNMP_ERR_NOSUCHNAME )
            return("There is no such variable name in this MIB.");
        else if( code == SnmpAPI.SNMP_ERR_BADVALUE )
            return("The value given has the wrong type or length.");
        else if( code == SnmpAPI.SNMP_ERR_READONLY )
            return("This variable is read only.");
        else if( code == SnmpAPI.SNMP_ERR_GENERR )
            return("A general failure occured.");
        return("I don't know what occured.");
    }


    /**
     *  Create a new exception.
     */
    public SnmpException() {
        super();
    }

    /**
     *  Create a new exception with a reason.
     *
     * @param s the reason
     */
    public SnmpException(String s) {
        super(s);
    }
}
