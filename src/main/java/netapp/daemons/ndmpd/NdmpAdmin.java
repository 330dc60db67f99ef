/*
 * Controls the NDMP daemon as a service and answers its status queries. The synchronized methods
 * init, start, stop and destroy set the static serverRunning and destroyed flags on NdmpServer and
 * then create, interrupt or close its server thread, so their effects reach the server only
 * through that shared static state. getProperty and snmpGet read the same state to report whether
 * the service is on and what its session counters show. main turns command-line words into calls
 * on NdmpServer or dump.
 */
package netapp.daemons.ndmpd;

import netapp.jaf.JafUtil;
import netapp.jaf.ServiceControl;

public class NdmpAdmin extends ServiceControl {

    private static void usage() {
        System.out.println("usage: ndmpd [on|off|status|probe [<session #>]|kill <session #>|killall]");
    }

    /**
     * The NdmpServer built here is not kept; start later finds the server again through
     * getServerThread.
     */
    public synchronized boolean init(String s) {
        // reset old NDMP global variable to the initial state.
        // in case the server was previous destroyed.
        NdmpServer.serverRunning = false;
        NdmpServer.destroyed = false;

        new NdmpServer();
        return true;
    }

    public synchronized void start() {
        dump.ndmpOnOff(1);
        NdmpServer.serverRunning = true;
        NdmpServer.destroyed = false;

        // create a new server thread if none is running
        NdmpServer serverThread = NdmpServer.getServerThread();
        // A new server is made only when none is registered or the registered thread has already
        // ended, so calling start twice does not create two servers.
        if (serverThread == null) {
            serverThread = new NdmpServer();
        } else {
            if (!serverThread.isAlive()) {
                serverThread = new NdmpServer();
            }
        }

        // Looks the server up again instead of using the local variable, and interrupts it only
        // after both flags above are set.
        serverThread = NdmpServer.getServerThread();
        if (serverThread != null) {
            serverThread.interrupt();
        }
    }

    /**
     * Leaves destroyed unchanged, so a later start can bring the service back without init.
     */
    public synchronized void stop() {
        dump.ndmpOnOff(0);
        NdmpServer.serverRunning = false;

        NdmpServer serverThread = NdmpServer.getServerThread();
        if (serverThread != null) {
            serverThread.interrupt();
            serverThread.closeSocket();
        }
    }

    public synchronized void destroy() {
        // Sessions are killed before destroyed is set; init must clear destroyed again before the
        // server is reused.
        NdmpServer.killall();
        NdmpServer.destroyed = true;

        NdmpServer serverThread = NdmpServer.getServerThread();
        if (serverThread != null) {
            serverThread.interrupt();
            serverThread.closeSocket();
        }
    }

    public String getProperty(String name) {
        // Only "enable" is recognised; any other name gives null, and a null name throws
        // NullPointerException.
        if (name.equals("enable")) {
            return NdmpServer.serverRunning ? "on" : "off";
        }

        return null;
    }

    /**
     * Only oid[0] is read. "1" gives 2 when the service runs and 1 when it does not, "2" to "9"
     * give counters boxed as Integer, and "10" and "11" pass on the failure reasons unchanged. An
     * unknown key gives null, and an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static Object snmpGet(String[] oid) {
        if (oid == null) {
            return null;
        }

        if (oid[0] == null) {
            return null;
        }

        if (oid[0].equals("1")) {
            return new Integer(JafUtil.isServiceRunning("ndmpd") ? 2 : 1);
        }

        if (oid[0].equals("2")) {
            return new Integer(NdmpServer.getNumActiveSessions());
        }

        if (oid[0].equals("3")) {
            return new Integer(NdmpServer.getNumActiveBackupSessions());
        }

        if (oid[0].equals("4")) {
            return new Integer(NdmpServer.getNumActiveRestoreSessions());
        }

        if (oid[0].equals("5")) {
            return new Integer(NdmpServer.getNumActiveTapeSessions());
        }

        if (oid[0].equals("6")) {
            return new Integer(NdmpServer.getNumBackupsSucceeded());
        }

        if (oid[0].equals("7")) {
            return new Integer(NdmpServer.getNumRestoresSucceeded());
        }

        if (oid[0].equals("8")) {
            return new Integer(NdmpServer.getNumBackupsFailed());
        }

        if (oid[0].equals("9")) {
            return new Integer(NdmpServer.getNumRestoresFailed());
        }

        if (oid[0].equals("10")) {
            return NdmpServer.getBackupFailureReason();
        }

        if (oid[0].equals("11")) {
            return NdmpServer.getRestoreFailureReason();
        }

        return null;
    }

    public static void main(String[] args) {
        // The number of arguments chooses the form: one word, or a word with a session number; any
        // other count prints usage.
        switch (args.length) {
        case 1:
            if (args[0].equals("off")) {
                JafUtil.stopService("ndmpd");
            } else if (args[0].equals("on")) {
                JafUtil.startService("ndmpd");
            } else if (args[0].equals("status")) {
                NdmpServer.probe(false);
            } else if (args[0].equals("probe")) {
                NdmpServer.probe(true);
            } else if (args[0].equals("debug")) {
                NdmpServer.debugstatus();
            } else if (args[0].equals("killall")) {
                NdmpServer.killall();
            } else if (args[0].equals("logical_find")) {
                // Flips the static flag inside the running JVM and prints the new value.
                NdmpServer.logical_find = !NdmpServer.logical_find;
                System.out.println("logical find set to: " + NdmpServer.logical_find);
            } else if (args[0].equals("ignore_ctime")) {
                NdmpServer.ignore_ctime = !NdmpServer.ignore_ctime;
                System.out.println("ignore ctime comparison set to: " + NdmpServer.ignore_ctime);
            } else if (args[0].equals("dumpthread")) {
                dump.listThread();
            } else {
                usage();
            }
            break;
        case 2:
            try {
                // Parsing comes first, so a second argument that is not a number lands in the
                // catch below.
                int i = Integer.parseInt(args[1]);

                if (args[0].equals("probe")) {
                    NdmpServer.probe(i);
                } else if (args[0].equals("kill")) {
                    NdmpServer.kill(i);
                } else if (args[0].equals("hardkill")) {
                    NdmpServer.hkill(i);
                } else if (args[0].equals("version")) {
                    NdmpServer.version(i);
                } else if (args[0].equals("debug")) {
                    NdmpServer.debug(i);
                } else if (args[0].equals("dumpthread")) {
                    dump.killThread(i);
                } else {
                    usage();
                }
            } catch (NumberFormatException nfe) {
                // Only debug accepts text: "debug 3" calls debug(int), while "debug abc" calls
                // debug(String).
                if (args[0].equals("debug")) {
                    NdmpServer.debug(args[1]);
                } else {
                    usage();
                }
            }
            break;
        default:
            usage();
            break;
        }
    }
}
