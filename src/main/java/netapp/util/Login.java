package netapp.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;

/**
 * Looks up a user in /etc/passwd and fills the public fields; any failure throws IOException
 * instead of returning a partial login.
 */
public class Login
{

    // --- Instance variables ---------------------------------------
    public String name;
    public int uid;
    public int gid;
    public int[]     extra_groups;
    public String home;
    public InetAddress addr;

    // --- Methods --------------------------------------------------

    /**
     * private lowlevel - check a plain passwd against a crypted one
     * using the unix crypt algorithm
     */
    private native boolean crypt(String passwd1, String passwd2);

    private native int[]   get_groups(String user, int gid);

    /**
     * Login
     * @param name Username
     * @param passwd Passwd (must not be crypted)
     */
    public Login(String name, String passwd, InetAddress addr)
            throws IOException
    {
        this.addr = addr;
        FileInputStream fin;
        try
        {
            fin = new FileInputStream("/etc/passwd");
        }
        catch (FileNotFoundException e)
        {
            throw new IOException("/etc/passwd: No such file or directory");
        }

        // Used for /etc/passwd processing
        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
        boolean found = false;
        while ((line = reader.readLine()) != null)
        {
            try
            {
                PwParse parser = new PwParse(line);
                // Only seven-field lines count as entries; others are skipped, even one naming
                // this user.
                if (parser.countTokens() != 7)
                {
                    continue;
                }
                if (!name.equals(parser.nextToken()))
                {
                    continue;
                }
                String passwd1 = parser.nextToken();
                // The stored hash is the second field; crypt checks the plain password against it.
                if (passwd == null || crypt(passwd, passwd1))
                {
                    this.uid = Integer.parseInt(parser.nextToken(), 10);
                    this.gid = Integer.parseInt(parser.nextToken(), 10);
                    found = true;
                    parser.nextToken(); // Gecos
                    // Fields after home are not read.
                    this.home = parser.nextToken();

                    this.name = name;

                    // Supplementary groups from the native library
                    this.extra_groups = get_groups(name, this.gid);
                }

                // Only the first entry for the user is checked.
                break;
            }
            catch (NumberFormatException e)
            {
                // A non-numeric uid or gid on the matched entry rejects the login with the same
                // message as a wrong password.
                throw new IOException("Login incorrect");
            }
        }
        fin.close();

        if (!found)
        {
            throw new IOException("Login incorrect");
        }
    }

    static
    {
        // Since JDK 1.2 a library loads into one class loader only; where another loader's Login
        // has it, the host resolves these natives all the same.
        try {
            // If the library cannot load, the error is dropped here and the native methods throw
            // UnsatisfiedLinkError when first called.
            System.loadLibrary("login");
        } catch (UnsatisfiedLinkError e) {
        }
    }
}
