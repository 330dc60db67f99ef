package netapp.util;

import java.util.StringTokenizer;

/** Glob.java: filename globbing routines for Java.
 * Provides substitution of wildcards in file names
 * with the files matching the pattern.
*/
public abstract class Glob
{

    /* dirlist -- list all the files in the given directory
     *
     * Parameter:
     *  dir - directory to list
    */
    abstract String[] dirlist(String dir);

    /**
     * Called with pattern at a '['. Example: "[a-c]x" with test 'b' gives "x"; with test 'd' gives
     * null. A ']' right after '[' or "[^" is a literal member, and in "a-]" the '-' is literal.
     */
    private String
    rangematch(String pattern, char test)
    {
        boolean negate, ok;
        char c, c2, c3;

        /*
         * Returns the rest of the pattern after the closing ']' if test
         * is (or, when negated, is not) in the bracket expression,
         * otherwise null.
         */

        pattern = pattern.substring(1);
        String patcpy = pattern;
        negate = false;
        if (pattern.length() != 0 && pattern.charAt(0) == '^')
        {
            pattern = pattern.substring(1);
            negate = true;
        }
        ok = false;
        if (pattern.length() != 0 && pattern.charAt(0) == ']')
        {
            pattern = pattern.substring(1);
            ok = (test == ']');
        }
        for (;;)
        {
            int len = pattern.length();

            // Is there any character left?  If not we're lost.
            if (len == 0)
            {
                // An unclosed bracket matches only a literal '[', and matching continues from the
                // text after it, so "[ab" matches "[ab".
                return (test == '[') ? patcpy : null;
            }
            c = pattern.charAt(0);
            if (c == ']')
            {
                break;
            }
            c2 = (len > 1) ? pattern.charAt(1) : 0;
            if ((len > 2) && (c2 == '-') &&
                        ((c3 = pattern.charAt(2)) != ']'))
            {
                // A range consumes three characters: substring(2) here plus substring(1) below.
                ok |= (test >= c) && (test <= c3);
                pattern = pattern.substring(2);
            }
            else
            {
                ok |= (test == c);
            }
            pattern = pattern.substring(1);
        }
        // Success is ok XOR negate; the returned pattern skips the closing ']'.
        return (ok && !negate) || (!ok && negate) ? pattern.substring(1) : null;
    }

    /**
     * Each pass matches the literal run up to the next wildcard, then one wildcard against one
     * character; the loop update drops that character from the string. Example: "a?c" matches
     * "abc", and "a*.c" matches "ab.c".
     */
    boolean
    match(String pattern, String string)
    {
        String rest;
        int i;

        for (; pattern.length() != 0 || string.length() != 0; string = rest.substring(1))
        {
            // Match the literal part up to the next wildcard.
            i = strcspn(pattern, "?*[");
            if (i > string.length())
            {
                return false;
            }
            if (!pattern.regionMatches(0, string, 0, i))
            {
                return false;
            }
            pattern = pattern.substring(i);
            rest = string.substring(i);
            if (pattern.length() == 0)
            {
                return (rest.length() == 0) ? true : false;
            }
            // A used-up string still matches if only stars remain, so "ab*" matches "ab".
            if (rest.length() == 0)
            {
                //  pattern non-null
                return pattern.length() ==
                            strspn(pattern, "*") ? true : false;
            }
            switch (pattern.charAt(0))
            {
                case '*':
                {
                    // A run of stars acts as one.
                    String after = pattern.substring(strspn(pattern, "*"));
                    if (after.length() == 0)
                    {
                        return true;
                    }
                    // Try the rest of the pattern against every suffix.
                    for (; rest.length() != 0; rest = rest.substring(1))
                    {
                        // Suffixes go from longest to shortest. The empty suffix is never tried,
                        // since after starts with a non-star and cannot match it.
                        if (match(after, rest))
                        {
                            return true;
                        }
                    }
                    return false;
                }
                case '[':
                    pattern = rangematch(pattern, rest.charAt(0));
                    if (pattern == null)
                    {
                        return false;
                    }
                    break;
                case '?':
                    // Matches any single character.
                    pattern = pattern.substring(1);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /*** strspn, strcspn
     * strspn locates the first occurrence of any character NOT in the given set.
     * strcspn locates the first occurrence of any character IN the given set.
     *
    */
    private int strspn(String buf, String s)
    {
        int i, limit = buf.length();
        for (i = 0; i < limit; i++)
        {
            if (s.indexOf(buf.charAt(i)) < 0)
            {
                return i;
            }
        }
        return i;
    }

    /**
     * Both return buf.length() when no stop character is found: strspn("**a", "*") is 2,
     * strcspn("abc", "?*[") is 3.
     */
    private int strcspn(String buf, String s)
    {
        int i, limit = buf.length();
        for (i = 0; i < limit; i++)
        {
            if (s.indexOf(buf.charAt(i)) >= 0)
            {
                return i;
            }
        }
        return i;
    }

    /*	Distribute match over a directory.
    */
    private Filelist dmatch(String prefix, String[] dirents, String pattern)
    {
        // Matches are pushed on the head, so the list comes out in reverse order of dirents.
        Filelist head = null;
        Filelist entry;
        String qpath;

        // A directory that could not be listed yields no matches.
        if (dirents == null)
        {
            return null;
        }
        // pattern is never empty here because StringTokenizer skips empty pieces between slashes,
        // so charAt(0) below is in range. Without a wildcard the piece is compared with equals
        // instead of match.
        boolean wild = (strcspn(pattern, "*[?") >= (pattern.length()))
                ? false : true;
        /*
          *	A pattern starting with a dot may also match "." and "..".
         */
        if (pattern.charAt(0) == '.')
        {
            if (wild ? match(pattern, ".") : pattern.equals("."))
            {
                entry = new Filelist(prefix + ".");
                entry.next = head;
                head = entry;
            }
            if (wild ? match(pattern, "..") : pattern.equals(".."))
            {
                entry = new Filelist(prefix + "..");
                entry.next = head;
                head = entry;
            }
        }
        for (int i = 0; i < dirents.length; i++)
        {
            // Hidden files only match patterns that start with a dot.
            if (((pattern.charAt(0) == '.') || (dirents[i].charAt(0) != '.')) &&
                        (wild ? match(pattern, dirents[i]):
                        pattern.equals(dirents[i])))
            {
                qpath = dirents[i];
                entry = new Filelist(prefix + qpath);
                entry.next = head;
                head = entry;
            }
        }
        return head;
    }

    /**
     * Splits the pattern on '/' and expands one component per pass, each pass searching every
     * directory the previous pass matched. Repeated slashes collapse. Returns null when some
     * component matches nothing.
     */
    public String[]
    glob(String apat)
    {
        Filelist current = null;
        String dirname, piece;

        StringTokenizer tokens = new StringTokenizer(apat, "/");
        if (apat == null)
        {
            System.err.println("glob pattern null");
        }

        // Absolute paths start at the root.
        String chief = (apat.charAt(0) == '/') ? "/" : ".";
        current = new Filelist(chief);
        while (tokens.hasMoreTokens())
        {
            piece = tokens.nextToken();

            Filelist lastent = null;
            Filelist newent = null;
            /* Walk each directory in current list to find match
             * of component (which is stored in piece).
             */
            for (Filelist at = current; at != null; at = at.next)
            {

                // Represent directories with a trailing slash.
                if (at.name.equals("/"))
                {
                    // The root already ends in '/', so "/" + "usr" gives "/usr".
                    dirname = at.name;
                }
                else if (at.name.equals("."))
                {
                    // The starting "." adds no prefix, so relative results read "a/b", not
                    // "./a/b".
                    dirname = "";
                }
                else
                {
                    dirname = at.name + "/";
                }

                String[] dirents = dirlist(at.name);

                // Combines dirname with piece
                // and adds it to the list if found.
                if ((newent = dmatch(dirname, dirents, piece)) != null)
                {
                    //Link this on to the head.
                    newent.append(lastent);
                    // newent becomes the head, so this component's list starts with the latest
                    // directory's matches.
                    lastent = newent;
                }
            }
            /* The matches of this component become the directories
             * searched for the next one.
             */
            current = lastent;
        }
        // current starts as chief, so it is null only when a component matched nothing.
        if (current == null)
        {
            return null;
        }
        return current.sort();
    }
}
