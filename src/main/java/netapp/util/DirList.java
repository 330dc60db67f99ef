package netapp.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import netapp.io.waflFile;

/**
 * DirList(Permcheck filer_p, String filter) creates an Enumeration over
 * directory entries which satisfy a regular expression.
 */
public
class DirList implements Enumeration {

    private long cookie;
    private Permcheck permcheck = null;
    /**
     * Set once getNext0 reports the end, so later getNext calls return null without touching the
     * native reader.
     */
    private boolean finished = false;
    private String my_pattern;
    /**
     * Prefetched entry for the next nextElement call; null means the enumeration is exhausted.
     */
    private String next = null;
    private String current;
    /**
     * Path prefix, empty or ending in "/", prepended to each returned entry name.
     */
    private String parent;
    /**
     * Child enumeration for the last matching entry; its entries come out before this level reads
     * another one.
     */
    private DirList subdir = null;
    /**
     * Pattern components still to match below this level; null when my_pattern is the last one.
     */
    private java.util.StringTokenizer sub_pattern;

    private native String getNext0();
    private native long init0(String path);
    private native void close0();

    public Object nextElement() {
        if (next == null)
            throw new NoSuchElementException();
        // Hands out the prefetched entry and prefetches the following one, so the exception above
        // only occurs once getNext has returned null.
        String nextString = next;
        next = getNext();
        return nextString;
    }

    public boolean hasMoreElements() {
        if (next != null) return true;
        else return false;
    }

    /**
     * A StringTokenizer cannot be rewound, so the remaining tokens are joined back into a path
     * (tokens "b","c" give "b/c") and two fresh tokenizers are built: one replaces sub_pattern so
     * the next matching entry can copy it again, the other goes to the child.
     */
    private  StringTokenizer copy_sub_pattern() {
        if (sub_pattern == null) return null;
        String pattern = "";
        while (sub_pattern.hasMoreElements()) {
            if (!pattern.equals("")) pattern += "/";
            pattern += sub_pattern.nextElement();
        }
        sub_pattern = new StringTokenizer(pattern, "/");
        return new StringTokenizer(pattern, "/");
    }

    /**
     * Returns null when the entry cannot be opened, is not a directory (init throws "Not a
     * directory"), or the child has no entries.
     */
    private DirList create_subdir() {
        // With no pattern at this level nothing is descended into, so an unfiltered listing stays
        // one level deep.
        if (my_pattern == null) return null;
        try {
            waflFile wf;
            if (permcheck != null) {
                wf = permcheck.open(parent + current, 0);
            }
            else {
                wf = new waflFile(parent + current);
            }
            StringTokenizer st = copy_sub_pattern();
            if (parent.equals("")) {
                subdir = new DirList(permcheck, wf, current + "/", st);
            }
            else {
                subdir = new DirList(permcheck, wf, parent + current + "/", st);
            }
            if (subdir.hasMoreElements()) return subdir;
        }
        catch (IOException e) {
        }
        return null;
    }

    private String getNext() {
        boolean isPattern = false;
        if (finished) return null;
        while (true) {
            // A pending child is drained first, giving depth-first order.
            if (subdir != null) {
                if (subdir.hasMoreElements()) {
                    return (String) subdir.nextElement();
                }
                subdir = null;
            }
            // The component is a glob only if it contains *, [ or ?; otherwise the entry name must
            // equal it exactly.
            if (my_pattern != null) {
                int cspn = strcspn (my_pattern, "*[?");
                isPattern = (cspn < my_pattern.length());
            }
            current = getNext0();
            if (current == null) {
                finished = true;
                CloseDirList();
                return null;
            }
            if (my_pattern != null) {
                // Names starting with "." are skipped unless the pattern component itself starts
                // with ".".
                if (my_pattern.charAt(0) != '.' && current.charAt(0) == '.')
                    continue;
                if (isPattern) {
                    if (!match (my_pattern, current))
                        continue;
                }
                else if (!my_pattern.equals(current))
                    continue;
            }
            // A match is returned only when it is the last component, so for "a/b" only what
            // matches "b" inside "a" is returned. For a last-component match that is a directory,
            // the child has no pattern and yields its whole contents right after the entry itself.
            subdir = create_subdir();
            if ((sub_pattern == null) || !sub_pattern.hasMoreTokens())
                return parent + current;
        }
    }

    private void CloseDirList() {
        close0();
    }

    private
    void init(Permcheck filer_p, waflFile file,
              String dirpath, StringTokenizer pattern)
         throws IOException {
        if (!file.isDirectory()) {
            throw new IOException ("Not a directory");
        }
        if (dirpath == null) dirpath = "";

        // skip through the tokens again looking for something
        // that isn't "." or ".."

        String sPattern;
        // "." only extends dirpath; ".." also reopens file one level up, through filer_p when one
        // is given. The first other component becomes my_pattern and stops the loop.
        if (pattern != null) {
            try {
                while (true) {
                    my_pattern = (String) pattern.nextElement();
                    sPattern = my_pattern;
                    if (sPattern.equals(".")) {
                        dirpath += sPattern + "/";
                    }
                    else if (sPattern.equals("..")) {
                        String path;
                        if (filer_p != null) {
                            file = filer_p.open(dirpath + sPattern, 0);
                        }
                        else {
                            path = file.getPath() + "/" + sPattern;
                            file = new waflFile(path);
                        }
                        dirpath += sPattern + "/";
                    }
                    if (!my_pattern.equals(".") && !my_pattern.equals("..")) {
                        break;
                    }
                }
            }
            catch (NoSuchElementException e) {
                // Every component was "." or "..", so no filter applies.
                my_pattern = null;
            }
        }
        permcheck = filer_p;
        parent = dirpath;
        if ((pattern != null) && pattern.hasMoreElements()) {
            sub_pattern = pattern;
        }
        cookie = init0(file.getPath());
        // Prefetch so hasMoreElements is correct right after construction.
        next = getNext();
    }

    public void finalize() throws Throwable {
        CloseDirList();
    }

    /**
     * Matches test against a bracket set at the start of pattern, returning the pattern after "]"
     * or null. Example: "[a-c]x" with 'b' sets ok through the range a..c and returns "x";
     * "[^a-c]x" with 'b' returns null.
     */
    private String rangematch(String pattern, char test) {
        String incoming = pattern.substring(1);
        pattern = pattern.substring(1);
        boolean negate, ok;

        negate = (pattern.length() != 0 && pattern.charAt(0) == '^');
        if (negate) pattern = pattern.substring(1);

        ok = false;
        // A "]" right after "[" or "[^" is a member, not the end of the set.
        if (pattern.length() != 0 && (pattern.charAt(0) == ']')) {
          ok |= (test == ']');
          pattern = pattern.substring(1);
        }

        char pattern_0;
        while ((pattern_0 = (pattern.length() == 0) ? '\0' : pattern.charAt(0)) != ']') {
            int len = pattern.length();
            if (len == 0) {
                // Without a closing "]" the "[" is literal: it matches only a "[" and matching
                // resumes after it.
                if (test == '[') return incoming;
                else return null;
            }
            // A range needs a non-"]" character after "-", so "[a-]" holds the members a and -.
            if ((len > 2) && (pattern.charAt(1) == '-') &&
                (pattern.charAt(2) != ']')) {
                ok |= (test >= pattern_0) &&
                      (test <= pattern.charAt(2));
                pattern = pattern.substring(2);
            }
            else {
                ok |= (test == pattern_0);
            }
            pattern = pattern.substring(1);
        }
        if ((ok && !negate) ||
            (!ok && negate)) {
            return pattern.substring(1);
        }
        else
            return null;
    }

    /**
     * Whole-string glob match: each pass checks the literal run up to the next metacharacter, then
     * handles that one. Example: "a*.c" against "ab.c" matches "a", strips the star, and retries
     * ".c" against "b.c", then ".c", which succeeds.
     */
    private boolean match(String pattern, String string) {

        int pos;   /* position within the pattern string */
        int len;

        while (pattern.length() != 0 || string.length() != 0) {
            char pattern_0;

            len = strcspn (pattern, "?*[");
            if (len > string.length())
                return false;
            if (pattern.regionMatches(0, string, 0, len) == false)
                return false;

            pattern = pattern.substring(len);
            string = string.substring(len);

            if (pattern.length() == 0) return string.length() == 0;
            if (string.length() == 0) {
                // Only stars may remain once the string is used up, so "ab*" matches "ab".
                return pattern.length() == strspn(pattern, "*");
            }

            pattern_0 = pattern.charAt(0);
            switch (pattern_0) {
                case '*': {
                    pos = strspn(pattern, "*");
                    pattern = pattern.substring(pos);
                    if (pattern.length() == 0) return true;

                    // Backtracking: the rest of the pattern is tried against each suffix in turn.
                    while (string.length() != 0) {
                        if (match(pattern, string)) {
                            return true;
                        }
                        string = string.substring(1);
                    }
                    return false;
                }
                case '[': {
                    pattern = rangematch(pattern, string.charAt(0));
                    if (pattern == null) {
                        return false;
                    }
                    break;
                }
                case '?': {
                    // '?' consumes exactly one character
                    pattern = pattern.substring(1);
                    break;
                }
                default: {
                    break;
                }
            }
            // Consumes the character matched by ? or the bracket set.
            string = string.substring(1);
        }
        return true;
    }

    /**
     * Length of the leading run of characters in matchset; strspn("**a", "*") is 2.
     */
    private int strspn(String string, String matchset) {
        int i;
        int len = string.length();
        for (i = 0; i < len; i++) {
            char c = string.charAt(i);
            int match = matchset.indexOf(c);
            if (match < 0) break;
        }
        return i;
    }

    /**
     * Length of the leading run of characters not in matchset; strcspn("ab*c", "*[?") is 2, or the
     * full length when none occur.
     */
    private int strcspn(String string, String matchset) {
        int i;
        int len = string.length();
        for (i = 0; i < len; i++) {
            char c = string.charAt(i);
            int match = matchset.indexOf(c);
            if (match >= 0) break;
        }
        return i;
    }

    /**
     * DirList(waflFile file) creates a directory enumeration over a
     * waflFile.
     * @Parm: file, a waflFile object
     */
    public
    DirList(waflFile file) throws IOException {
            // The lone "." leaves no pattern, so every entry of file is listed.
            init(null, file, null, new StringTokenizer(".", "/"));
    }

    /**
     * DirList(Permcheck filer_p, String filter) creates an Enumeration over
     * directory entries which satisfy a regular expression using the filesystem
     * file searching conventions.
     * @Parm: filter is a regular expression such as "/a/b/c"
     * @Parm: filer_p: Permcheck object
     */
    public
    DirList(Permcheck filer_p, String filter) throws IOException {
            // An absolute filter starts at "/" and keeps "/" as the result prefix; a relative one
            // starts in filer_p.cwd() with an empty prefix.
            if (filter.charAt(0) == '/') {
                init(filer_p, filer_p.open("/", 0), "/",
                     new StringTokenizer(filter, "/"));
            }
            else {
                init(filer_p, filer_p.open(filer_p.cwd(), 0), null,
                     new StringTokenizer(filter, "/"));
            }
    }

    /**
     * DirList(Permcheck filer_p, waflFile file) creates an enumeration similar to the
     * previous form except that its scope is limited to those files and directories
     * contained in a particular waflFile object.
     * @Parm: file, a waflFile object
     * @Parm: filer_p: Permcheck object
     */
    public
    DirList(Permcheck filer_p, waflFile file) throws IOException {
            init(filer_p, file, null, null);
    }

    /**
     * DirList is not meant to be invoked manually.  It is the internal representation
     * of DirList (Permcheck filer_p, String filter)
     * @Parm: dirpath, waffle topleve file path
     * @Parm: pattern, Regular expression
     */
    public
    DirList(Permcheck filer_p, waflFile file, String dirpath, StringTokenizer pattern)
        throws IOException {
            init(filer_p, file, dirpath, pattern);
    }
}
