package netapp.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/** <B>Uid</B>
 * Map user ids to names
*/
public class Uid {

    /*-------------------------------------------------------------------------*/

    static String passwdFile = "/etc/passwd";
    Hashtable m_hash = null;

    public static void main(String[] args) {
        // unit test code;
        try {
            Uid u = new Uid();
            for (int i = 0; i < 24; i++) {
                System.out.println("uid=" + i + " name=" + u.toUsername(i));
            }
        } catch (Exception e) {
            System.err.println("Exception in Uid.main, msg=" + e.getMessage());
        }
    }

    /**
     * Scan passwd file and build hashtable containing uid/name mapping.
     * Only scan passwd file first time this method is called.
     * @param uid user id to map
     * @return corresponding name
     */
    public String toUsername(int uid) throws IOException {
        // The passwd file is read only on the first call for this instance, so later changes to it
        // are not seen.
        if (m_hash == null) {
            m_hash = new Hashtable();
            BufferedReader r =
                    new BufferedReader(new FileReader(passwdFile));
            String line;
            while ((line = r.readLine()) != null) {
                String name = null;
                // Delimiters are returned as tokens so that an empty password field still counts.
                // Example: "root::0:..." yields root, ":", ":", "0".
                StringTokenizer st = new StringTokenizer(line, ":", true);
                name = (st.hasMoreTokens() ? st.nextToken() : null);
                String uid2 = null;
                // skip ":", password (may be empty), ":" to reach the uid
                for (int colons = 0; colons < 2 && st.hasMoreTokens(); ) {
                    if (st.nextToken().equals(":"))
                        colons++;
                }
                uid2 = (st.hasMoreTokens() ? st.nextToken() : null);

                if (uid2 != null) {
                    if (name != null) {
                        // When several lines share a uid, the first one in the file wins.
                        if (m_hash.get(uid2) == null)
                            m_hash.put(uid2, name);  // map uid to name
                    }
                }
            }
            r.close();
        }

        // Keys are the uid text exactly as written in the file, so only its decimal form without
        // leading zeros matches.
        Object o = m_hash.get(Integer.toString(uid));

        if (o != null) {
            return (String) o;
        }
        // Unknown uids give null, not an exception.
        return null;
    }
}
