/*
 * Splits a string at colons, keeping empty fields, for both tokenizer-style and Enumeration
 * callers; i marks the start of the next field and max is the string length.
 */
package netapp.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class PwParse implements Enumeration {
    String str;
    int i;
    int max;

    public boolean hasMoreTokens()
    {
        return i<max;
    }
    public boolean hasMoreElements()
    {
        return hasMoreTokens();
    }

    public String nextToken()
    {
        if (i>max)
            throw new NoSuchElementException();
        // Reached only when the string is empty or ends in a colon: "a:" yields "a", then "",
        // after which i exceeds max and the next call throws.
        if (i==max) {
            i++;
            return "";
        }
        int j = i;
        while (i<max && str.charAt(i)!=':')
            i++;
        String token = str.substring(j,i);
        i++;
        return token;
    }
    public Object nextElement()
    {
        return nextToken();
    }

    public int countTokens()
    {
        int n = 0;
        for (int j = i; j<max; j++) {
            if (str.charAt(j)==':')
                n++;
        }
        return n+1;
    }

    public PwParse(String s)
    {
        str = s;
        i = 0;
        max = s.length();
    }
}
