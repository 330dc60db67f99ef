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
        if( code ==0 )
            return("No Error.");
        else if( code ==1)
            return("Response message would have been too large.");
        else if( code ==2)
            return("There is no such variable name in this MIB.");
        else if( code ==3)
            return("The value given has the wrong type or length.");
        else if( code ==4)
            return("This variable is read only.");
        else if( code ==5)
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
