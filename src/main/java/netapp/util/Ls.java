/*
 * Formats ls -l style lines for files reached through waflFile, either for every entry of a
 * directory or for one named file. Both entry points first refresh cached user and group tables,
 * reloading /etc/passwd and /etc/group only when their modification time is newer than at the last
 * load. Each line is built from a type letter, a permission string, the link count, owner and
 * group names, size, date and name, and ends with "\r" before println adds its own line end.
 * Exceptions for a single entry are swallowed, so a failing file is left out of the output.
 */
package netapp.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import netapp.io.waflFile;

public class Ls
{

    /**
     * Indexed by a 3-bit permission group, so index 5 (binary 101) gives "r-x".
     */
    private static final String[] permbits =
    {
        "---", "--x", "-w-", "-wx", "r--", "r-x", "rw-", "rwx"
    };
    /**
     * Octal 04000, 02000 and 01000: the set-user-id, set-group-id and sticky bits of a Unix mode.
     */
    private static final int ISUID = 2048;
    private static final int ISGID = 1024;
    private static final int ISTXT = 512;
    /**
     * Entry k holds k spaces, for k from 0 to 12; pn and n index it by the number of missing
     * columns.
     */
    private static final String[] spaces =
    {
        "", " ", "  ", "   ", "    ", "     ", "      ", "       ",
        "        ", "         ", "          ", "           ", "            "
    };
    private static final String[] months =
    {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
        "Oct", "Nov", "Dec"
    };

    //Added to get name information.
    private static Pw pw;
    private static Pw gr;

    /**
     * Both start at -1 so the first call loads both tables, since File.lastModified never returns
     * less than 0.
     */
    private static long pw_lastModified = -1, gr_lastModified = -1;
    private static void load_pwgr()
    {
        File pwff = new File("/etc/passwd");
        // Reloads only when the file has changed since the last load; otherwise the cached table
        // is reused.
        if (pwff.lastModified() > pw_lastModified)
        {
            pw = new Pw("/etc/passwd");
            pw_lastModified = pwff.lastModified();
        }
        File grff = new File("/etc/group");
        if (grff.lastModified() > gr_lastModified)
        {
            gr = new Pw("/etc/group");
            gr_lastModified = grff.lastModified();
        }
    }

    // --- Private methods  ------------------------------------- //

    private static String[] sort(String[] list)
    {
        for (int i = list.length - 1; i >= 0; i--)
        {
            for (int p = i; p < list.length - 1; p++)
            {
                if (list[p].compareTo(list[p + 1]) > 0)
                {
                    String x = list[p];
                    list[p] = list[p + 1];
                    list[p + 1] = x;
                }
            }
        }
        return list;
    }

    /**
     * Show the contents of a directory looking just like NFS/Unix
     * @param out The printstream to write the give info out
     * @param wf The wafl file object to resolve the give file 
     */
    public static void dir(PrintWriter out, waflFile wf)
    {
        // Fixed column widths; each value is padded to width + 2 so that neighbouring columns stay
        // apart.
        int nlinksWidth = 5;
        int ownersWidth = 6;
        int groupsWidth = 6;
        long sizeWidth = 10;

        /* Read up all the information that we need to make this work.
         */
        load_pwgr();

        /* Get Statistics here */
        DirList dl;
        try
        {
            // If the directory cannot be listed, nothing is printed.
            dl = new DirList(wf);
        }
        catch (IOException e)
        {
            return;
        }
        while (dl.hasMoreElements())
        {
            String name = (String) dl.nextElement();
            // Each entry name is resolved relative to the directory object.
            waflFile file = new waflFile(wf, name);

            try
            {
                String target = file.readlink();
                // When readlink returns text, its length stands in for the size and the line ends
                // with " -> target"; link count and size are right-aligned, and owner and group
                // are left-aligned.
                out.println(type(file) +
                        rwx(file.perm()) +
                        n(file.links(), nlinksWidth + 2) +
                        " " +
                        pn(pw.byid(file.owner()), ownersWidth + 2) +
                        pn(gr.byid(file.group()), groupsWidth + 2) +
                        n((target != null) ? target.length() : file.length(),
                        (int) sizeWidth) +
                        " " +
                        date(file.lastModified()) + " " +
                        name +
                        ((target != null) ? " -> " + target + "\r" : "\r"));
            }
            catch (Exception e)
            {
                // ignore exceptions
            }
        }
    }

    private static String pn(String x, int width)
    {
        // Left-aligns by appending spaces: "root" at width 8 gets 4 spaces, and with width 0
        // nothing is added.
        int tw = width - x.length();
        if (tw > 0)
        {
            x += spaces[tw];
        }
        return x;
    }

    private static String n(String x, int width)
    {
        // Right-aligns by prepending spaces: "42" at width 7 becomes five spaces followed by 42.
        int tw = width - x.length();
        if (tw > 0)
        {
            x = spaces[tw] + x;
        }
        return x;
    }

    private static String n(long x, int width)
    {
        return n(String.valueOf(x), width);
    }

    private static String n(int x, int width)
    {
        return n(String.valueOf(x), width);
    }

    private static String ts(int x)
    {
        String y = String.valueOf(x);
        if (y.length() == 1)
        {
            y = "0" + y;
        }
        return y;
    }

    private static String date(long time)
    {
        // The time is shown for the current year and the year otherwise; the double space before
        // yyyy lines the year up with the HH:mm field.
        GregorianCalendar now = new GregorianCalendar();
        Date then = new Date(time);

        int thisyear = now.get(Calendar.YEAR);
        // now is reused to read the year of the given time after its own year has been saved.
        now.setTime(then);
        if (thisyear == now.get(Calendar.YEAR))
        {
            return new SimpleDateFormat("MMM dd HH:mm").format(then);
        }
        else
        {
            return new SimpleDateFormat("MMM dd  yyyy").format(then);
        }
    }

    /**
     * Tests run in a fixed order and the first true one decides, so a symlink is reported as 'l'
     * before the directory test runs; any exception yields '?'.
     */
    private static char type(waflFile file)
    {
        char ch;
        try
        {
            if (file.isFifo())
            {
                ch = 'p';
            }
            else
            if (file.isCharDev())
            {
                ch = 'c';
            }
            else
            if (file.isBlockDev())
            {
                ch = 'b';
            }
            else
            if (file.isSymlink())
            {
                ch = 'l';
            }
            else
            if (file.isSocket())
            {
                ch = 's';
            }
            else
            if (file.isDirectory())
            {
                ch = 'd';
            }
            else
            if (file.isFile())
            {
                ch = '-';
            }
            else
            {
                ch = '?';
            }
        }
        catch (Exception e)
        {
            ch = '?';
        }
        return ch;
    }

    private static String rwx(int p)
    {
        String user, group, other;

        // Mode 0755 gives rwxr-xr-x; with ISUID also set (04755), the owner group becomes rws.
        user = permbits[(p >> 6) & 0x7];
        group = permbits[(p >> 3) & 0x7];
        other = permbits[p & 0x7];

        if ((p & ISUID) != 0)
        {
            user = user.replace('x', 's');
        }
        if ((p & ISGID) != 0)
        {
            group = group.replace('x', 's');
        }
        if ((p & ISTXT) != 0)
        {
            other = other.replace('x', 't');
        }

        return user + group + other;
    }

    /**
     * Show a single file looking just like NFS/Unix ls -l output
     * @param out The printstream to write the file's stats out to
     * @param name The name to give the file
     * @param wf The wafl file to be used for the stats
     */
    public static void file(PrintWriter out, String name, waflFile wf)
    {
        /* Get Statistics here */
        load_pwgr();
        try
        {
            // The flag is set before any query on wf and is left false on the caller's object
            // after return.
            wf.followLink = false;
            String target = wf.isSymlink() ? wf.readlink() : null;
            // Widths of 0 add no padding, so unlike dir the fields are separated only by single
            // spaces, apart from the two-column link count.
            String rds = type(wf) +
                    rwx(wf.perm()) +
                    n(wf.links(), 2) + " " +
                    pn(pw.byid(wf.owner()), 0) + " " +
                    pn(gr.byid(wf.group()), 0) + " " +
                    n((target != null) ? target.length() : wf.length(), 0) + " " +
                    date(wf.lastModified()) + " " +
                    name +
                    ((target != null) ? " -> " + target + "\r" : "\r");

            out.println(rds);
        }
        catch (Exception e)
        {
            // ignore exceptions
        }
    }

    /**
     * A private constructor means the class is never instantiated from outside; callers use only
     * its static methods.
     */
    private Ls()
    {
    }
}
