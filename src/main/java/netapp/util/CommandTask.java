package netapp.util;

import java.util.Vector;

/**
 * Runs one shell command on its own thread. Every task is kept in a static list so callers can
 * find, abort or delete it by the ID string.
 */
public class CommandTask implements Runnable {

    private static Vector taskList = new Vector();
    private static long nextID=0;
    private long myID;
    private Thread myThread;
    private String myCommand;
    private String myCommandReturnString;
    /**
     * Stays at this value until run assigns a result, so getStatus on a running task returns it.
     */
    private ApiStatus cmdStatus = new ApiStatus("4","Command not initiated");
    private boolean isComplete=false;
    private boolean isStopped=false;

    /**
     * Removes tasks that are no longer running, walking backwards so each removal leaves the
     * indices still to visit unchanged. Every new task calls this, so a finished task stays
     * reachable only until the next task is created.
     */
    private static void cleanUpList(){
        CommandTask task;
        int i;

        synchronized(taskList){
            for(i=taskList.size() - 1;i>=0  ;i--){
                task = (CommandTask)taskList.elementAt(i);
                if (!task.isRunning())
                    taskList.removeElementAt(i);
            }
        }
    }

    public static CommandTask getTask(String taskID){
        int i;
        CommandTask task;

        if (taskID != null && taskID.length() > 0)
            synchronized(taskList)
            {
                for(i=0;i < taskList.size();i++){
                    task = (CommandTask)taskList.elementAt(i);
                    // IDs are decimal numbers, so ignoring case has no effect.
                    if (task != null && taskID.equalsIgnoreCase(task.getID()))
                        return task;
                }
            }
        else
            return null;

        return null;
    }

    /**
     * CommandTask.abortTask(String taskID) Try to abort the processing
     * of a command
     */
    public static void abortTask(String taskID){
        CommandTask task = getTask(taskID);
        if (task == null)
            return;

        task.abort();
    }

    /**
     * Delete a command task
     */
    public static ApiStatus deleteTask(String taskID){
        CommandTask task;

        task = getTask(taskID);

        if (task == null){
            return new ApiStatus("0",
                "Task: " + taskID + " not found");
        }
        else if (task.isRunning()){
            // A running task is kept; callers must abort it first.
            return new ApiStatus("4",
                "Task: " + taskID + " is active, abort it before attempting deletion");
        }
        else{
            taskList.removeElement(task);
            return new ApiStatus("0",
                                "Task: " + taskID + " deleted");
        }

    }


    /**
     * CommandTask.getID() : returns an identifying string that
     * can be used to query the status of the task
     */
    public String getID(){
        return String.valueOf(myID);
    }

    /**
     * CommandTaskgetStatus(): returns an ApiStatus object that
     * contains the status of the command task.
     */
    public ApiStatus getStatus(){
        return cmdStatus;
    }

    /**
     * CommandTask.isRunning returns true if the command has not
     * completed execution.
     */
    public boolean isRunning(){
        // A task that ends with an exception or Error counts as stopped, not complete; either way
        // it is not running.
        return (!isComplete && !isStopped);
    }

    /**
     * CommandTask.abort(): Initiates an attempt to stop a running
     * command from executing. This may not happen fast enough to
     * prevent the command from completing, however.
     */
    public void abort(){
        if (myThread == null)
            return;
        try{
            // stop raises ThreadDeath inside run; the Error branch catches it and marks the task
            // stopped.
            myThread.stop();
        } catch (Exception e){
        }
    }

    /**
     * The run method is inherited from the runnable interface
     * and should not be called from outside of this class
     */
    public void run(){
        try{
            if (myCommandReturnString == null){
                cmdStatus = Utilities.doCmd(myCommand);
            }
            else{
                cmdStatus = Utilities.doCmdAndCheckReturn(myCommand,myCommandReturnString);
            }
            // Set only after cmdStatus holds the result, so a task seen as complete already
            // carries its final status.
            isComplete=true;
        }catch (Exception e){
            cmdStatus = new ApiStatus("4",
                                        "Exception: command " + myCommand + " incomplete");
            isStopped=true;
        }catch (Error err){
            cmdStatus = new ApiStatus("4",
                                        "Error: Command " + myCommand + " incomplete");
            isStopped=true;
        }

    }

    /**
     * Constructor; callable from outside this class
     */
    public CommandTask(String command,String commandReturnString){

        myCommand=command;
        myCommandReturnString=commandReturnString;

        synchronized(CommandTask.class){
            // Allocated under the class lock so concurrent constructors get distinct IDs, starting
            // at 0.
            myID =nextID++ ;
        }

        // this is here to assure that it isn't
        // added until after the next id is calculated
        taskList.addElement(this);
        // Started only after being listed, so lookups by ID can find it; if the command ends
        // before cleanUpList runs, that call may already remove it.
        myThread = new Thread(this);
        myThread.start();

        // clean up the old stuff after starting to minimize
        // delay
        cleanUpList();
    }

}
