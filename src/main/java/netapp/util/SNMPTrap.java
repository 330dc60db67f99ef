package netapp.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is in support of the snmp traps command.
 *
 * This class is a helper class for trap support.
 * 
 */

public class SNMPTrap 
{
  /**
   * Every command built here starts with this prefix, then the trap name, e.g. "snmp traps t1
   * delete". Each call sends one command line through Utilities.doCmd.
   */
  private static final String SNMP_TRAP_COMMAND_STRING = "snmp traps";
  private static final String SNMP_TRAP_DELETE_STRING = "delete";
  static private final String NO_TRAP_NAME_SPECIFIED = "No Trap Name Specified";

  /**
   * Delete a trap.
   * <p>
   *  This routine will delete a trap.
   * </p>
   * @param a_TrapName the CName of the trap entry to delete.
   *
   * @return ApiStatus
   */

    public static ApiStatus deleteTrap(String a_TrapName)
    {
        // A null or empty name is rejected with status "4" before any command is sent.
        if((null == a_TrapName) || (0 == a_TrapName.length()))
        return new ApiStatus("4", "No Trap Name Specified for deletion");

        StringBuffer l_SnmpOptionsCommand = new StringBuffer();
        l_SnmpOptionsCommand.append(SNMP_TRAP_COMMAND_STRING);
        l_SnmpOptionsCommand.append(" ");
        l_SnmpOptionsCommand.append(a_TrapName);
        l_SnmpOptionsCommand.append(" ");
        l_SnmpOptionsCommand.append(SNMP_TRAP_DELETE_STRING);

        return Utilities.doCmd(l_SnmpOptionsCommand.toString());

    }



  /**
   * Set the state of the trap.
   * <p>
   *  This routine will set the state of the trap.
   * </p>
   * @param a_TrapName the CName of the trap entry to change.
   * @param a_SetState the state to set.
   *
   * @return ApiStatus
   */

  public static ApiStatus setTrapState(String a_TrapName, String a_SetState)
  {
    if ((null == a_TrapName) || (0 == a_TrapName.length()))
      return new ApiStatus("4", "No Trap Name Specified for state change");

    if ((null == a_SetState) || (0 == a_SetState.length()))
      return new ApiStatus("4", NO_TRAP_NAME_SPECIFIED);

    // Builds "snmp traps <name> <state>". Any non-empty state word is sent as given.
    StringBuffer l_SnmpOptionsCommand = new StringBuffer();
    l_SnmpOptionsCommand.append(SNMP_TRAP_COMMAND_STRING);
    l_SnmpOptionsCommand.append(" ");
    l_SnmpOptionsCommand.append(a_TrapName);
    l_SnmpOptionsCommand.append(" ");
    l_SnmpOptionsCommand.append(a_SetState);

    return Utilities.doCmd(l_SnmpOptionsCommand.toString());
  }


  /**
   * Set the the trap parameters with standard form.
   * <p>
   *  This routine will set a trap parameter.
   * </p>
   * @param a_TrapName the CName of the trap entry to update.
   * @param a_TrapParameter, a string representing the parameter & values
   *        to set (command line form)
   *
   * @return ApiStatus
   */


  public static ApiStatus setTrapParameter(String a_TrapName, String a_TrapParameter)
  {
    if ((null == a_TrapName) || (0 == a_TrapName.length()))
      return new ApiStatus("4", "No Trap Parameter Specified");

    if ((null == a_TrapParameter) || (0 == a_TrapParameter.length()))
      return new ApiStatus("4", "No Trap Parameter Value Specified for " + a_TrapName);


    // The parameter string is appended verbatim, so it may hold both a name and its value. With
    // name "t1.backoff" and parameter "60" this sends "snmp traps t1.backoff 60".
    StringBuffer l_SnmpOptionsCommand = new StringBuffer();
    l_SnmpOptionsCommand.append(SNMP_TRAP_COMMAND_STRING);
    l_SnmpOptionsCommand.append(" ");
    l_SnmpOptionsCommand.append(a_TrapName);
    l_SnmpOptionsCommand.append(" ");
    l_SnmpOptionsCommand.append(a_TrapParameter);

    return Utilities.doCmd(l_SnmpOptionsCommand.toString());
  }



  /**
   * Set the the trap parameters.
   * <p>
   *  This routine will set a trap parameter.
   * </p>
   * @param a_TrapName the CName of the trap entry to update.
   * @param a_TrapParameter, a string prepresenting the parameter
   *       to set.
   * @param a_TrapValue, the value to set the parameter to.
   *
   * @return ApiStatus
   */

  public static ApiStatus setTrapParameter(String a_TrapName,
                                           String a_TrapParameter,
                                           String a_TrapValue)
  {
    if ((null == a_TrapName) || (0 == a_TrapName.length()))
      return new ApiStatus("4", "No Trap Name Specified for parameter change");

    if ((null == a_TrapParameter) || (0 == a_TrapParameter.length()))
      return new ApiStatus("4", "No Trap Parameter Specified");

    if ((null == a_TrapValue) || (0 == a_TrapValue.length()))
      return new ApiStatus("4", "No Trap Parameter Value Specified");

    // Joins name and parameter with a dot and reuses the two-argument form, so ("t1", "backoff",
    // "60") becomes "snmp traps t1.backoff 60".
    StringBuffer l_SetParameter = new StringBuffer();
    l_SetParameter.append(a_TrapName);
    l_SetParameter.append(".");
    l_SetParameter.append(a_TrapParameter);


    // OK, now combine the parameter & value...

    return SNMPTrap.setTrapParameter(l_SetParameter.toString(), a_TrapValue);
  }




  /**
   * Set the the trap parameters.
   * <p>
   *  This routine will set all parameters/values in the
   * the lists/vectors for the trap.
   * </p>
   * @param a_TrapName the CName of the trap entry to update.
   * @param a_Parameter, a vector of parameters
   *       to set.
   * @param a_Value, a vector of values to set up parameters
   *  to.
   * @param bContinue on fail
   *
   * @return ApiStatus
   */

  public static ApiStatus setTrapParameters(String a_TrapName, Vector a_Parameter, Vector a_Value, boolean bContinue)
  {
    // Starts as success and stays "0" only if every pair succeeds.
    ApiStatus        l_Status = new ApiStatus("0");

    if ((null == a_TrapName) || (0 == a_TrapName.length()))
      return new ApiStatus("4", NO_TRAP_NAME_SPECIFIED);

    if ((null == a_Parameter) ||
        (0 == a_Parameter.size()))
      return new ApiStatus("4", "No Trap Parameter List");

    if ((null == a_Value) ||
        (0 == a_Value.size()))
      return new ApiStatus("4", "No Trap Value List");

    // if they're not the same size, we have a problem!
    if (a_Parameter.size() != a_Value.size())
    return new ApiStatus("4", "Mis-matched Parameter & Value Lists");

    // Parameters and values are paired by index. The size check above keeps elementAt within both
    // lists.
    for (int counter = 0; counter < a_Parameter.size(); counter++)
    {
      // A non-String element makes the cast throw ClassCastException, which the catch below
      // reports as "Casting Exception".
      try
      {
        ApiStatus l_CurrStatus = SNMPTrap.setTrapParameter(a_TrapName,
                                             (String) a_Parameter.elementAt(counter),
                                             (String) a_Value.elementAt(counter));
        // Without bContinue the first failure is returned at once, and the remaining pairs are
        // never sent.
        if (( bContinue == false) && ( false == l_CurrStatus.isSuccessful()))
        {
          // Force the response out.
          return l_CurrStatus;
        }
        else if (false == l_CurrStatus.isSuccessful())
        {
          // With bContinue the first failure is kept unchanged. Each later failure replaces it
          // with a status "4" whose message is all failure messages joined by spaces.
          if (true == l_Status.isSuccessful())
          {
            l_Status = l_CurrStatus;
          }
          else
          {
            l_Status = new ApiStatus("4",
                                     l_Status.getMessage() + " " + l_CurrStatus.getMessage());
          }
        }
      }
      catch (Exception ex)
      {
        // A cast failure becomes the result only when nothing failed before it. Its text is never
        // appended to an earlier failure's message.
        ApiStatus l_CurrStatus = new ApiStatus("4",
                                 "Casting Exception");
        if (bContinue == false)
        {
          return l_CurrStatus;
        }
        else if (true == l_Status.isSuccessful())
        {
          l_Status = l_CurrStatus;
        }
      }

    }  // end of for statement....

    return l_Status;
  }


  /**
   * Set the the trap parameters.
   * <p>
   *  This routine will set all parameters/values in the
   * Pairs for the trap.
   * </p>
   * @param a_TrapName the CName of the trap entry to update.
   * @param a_Pairs, set all parameters.
   * @param bContinue on fail
   *
   * @return ApiStatus
   */

  public static ApiStatus setTrapParameters(String a_TrapName, Pairs a_Pairs, boolean bContinue)
  {
    ApiStatus        l_Status = new ApiStatus("0");
    String           l_CurrName;

    if ((null == a_TrapName) || (0 == a_TrapName.length()))
      return new ApiStatus("4", NO_TRAP_NAME_SPECIFIED);

    // An empty Pairs is accepted: the loop does not run and status "0" is returned. The Vector
    // form rejects empty lists instead.
    if (null == a_Pairs)
      return new ApiStatus("4", "No Trap Parameter List");


    Enumeration l_Names = a_Pairs.getNames();
    while (l_Names.hasMoreElements())
    {
      try
      {
        // Names are sent in the order getNames enumerates them. A non-String name ends up in the
        // catch below.
        l_CurrName = (String) l_Names.nextElement();

        ApiStatus l_CurrStatus = SNMPTrap.setTrapParameter(a_TrapName,
                                             l_CurrName,
                                             a_Pairs.get(l_CurrName));
        // Failure handling matches the Vector form: stop on the first failure, or merge messages
        // when bContinue is true.
        if (( bContinue == false) && ( false == l_CurrStatus.isSuccessful()))
        {
          // Force the response out.
          return l_CurrStatus;
        }
        else if (false == l_CurrStatus.isSuccessful())
        {
          if (true == l_Status.isSuccessful())
          {
            l_Status = l_CurrStatus;
          }
          else
          {
            l_Status = new ApiStatus("4",
                                     l_Status.getMessage() + " " + l_CurrStatus.getMessage());
          }
        }
      }
      catch (Exception ex)
      {
        ApiStatus l_CurrStatus = new ApiStatus("4",
                                 "Casting Exception");
        if (bContinue == false)
        {
          return l_CurrStatus;
        }
        else if (true == l_Status.isSuccessful())
        {
          l_Status = l_CurrStatus;
        }
      }
    }

    return l_Status;
  }



}  // end of SNMPTrap class
