/*
 * Reads colon-separated lines from a file into login and uid entries and answers uid lookups. The
 * constructor collects entries in pw, then passes them to Ent.sort; byid searches only the
 * resulting pwa.
 */
package netapp.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class Pw {
    Vector pw = new Vector();
    Ent[] pwa;

    public String byid(int uid)
    {
        return Ent.byid(pwa, uid);
    }

    Pw(String pwd)
    {
        try {
            FileInputStream fis = new FileInputStream(pwd);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = br.readLine()) != null) {
                // The -1 limit keeps empty fields, so "a::5" gives three fields and uid 5.
                String[] f = line.split(":", -1);
                if (f.length < 3)
                    continue;
                String login = f[0];
                int uid = Integer.parseInt(f[2], 10);
                pw.addElement(new Ent(login, uid));
            }
            fis.close();
        } catch (IOException e) {
        }
        pwa = Ent.sort(pw);
    }
}
