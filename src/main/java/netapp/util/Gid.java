package netapp.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/** <B>Gid</B>
 * Map group ids to names
*/
public class Gid {

    static String groupFile = "/etc/group";
    Hashtable m_hash = null;

    /**
     * Scan group file (name:password:gid:members) and build hashtable containing
     * gid/name mapping. Only scan group file first time this method is called.
     * @param gid group id to map
     * @return corresponding name, or null if unknown
     */
    public String toGroupname(int gid) throws IOException {
        // The table is filled once per Gid object; later changes to the group file are not seen.
        if (m_hash == null) {
            // The table is set before the file is read. A missing file or a read error therefore
            // leaves it empty or part-filled, and it is never read again.
            m_hash = new Hashtable();
            BufferedReader r =
                    new BufferedReader(new FileReader(groupFile));
            String line;
            while ((line = r.readLine()) != null) {
                // Delimiters are returned, so an empty password shows as two ":" in a row:
                // "staff::10:" gives "staff", ":", ":", "10".
                StringTokenizer st = new StringTokenizer(line, ":", true);
                String name = (st.hasMoreTokens() ? st.nextToken() : null);
                String gid2 = null;
                // skip ":", password (may be empty), ":" to reach the gid
                for (int colons = 0; colons < 2 && st.hasMoreTokens(); ) {
                    if (st.nextToken().equals(":"))
                        colons++;
                }
                gid2 = (st.hasMoreTokens() ? st.nextToken() : null);
                // The first name for a gid wins, and lines with no gid field are skipped.
                if (gid2 != null && name != null && m_hash.get(gid2) == null)
                    m_hash.put(gid2, name);
            }
            r.close();
        }
        // The gid is matched as text, so a file entry "010" does not match 10.
        return (String) m_hash.get(Integer.toString(gid));
    }
}
