/*
 * Sorts arrays in place with a recursive quicksort that partitions around the middle element of
 * each range. An optional second array can be passed; it is swapped in lockstep with the first, so
 * it ends up ordered by the first array's keys. Ordering comes from a Comparer: string order, the
 * nested Comparable interface, or one the caller supplies. Every overload forwards to the
 * six-argument sort, and the Hashtable overloads first copy the table's values (not its keys) into
 * a new array.
 */
package netapp.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class Sorter {
    /**
     * This is Sorter's own interface, not java.lang.Comparable, so elements must implement this
     * one for comparable_comparer's cast to succeed.
     */
    public interface Comparable {
        public int compareTo( Object that);
    }

    public interface Comparer {
        public int compare( Object one, Object two );
    }

    /**
     * Orders by String.compareTo, which compares UTF-16 code units, so uppercase letters sort
     * before lowercase ones.
     */
    public static Comparer ascii_comparer = new Comparer() {
        public int compare(Object one, Object two) {
            return ((String)one).compareTo((String)two);
        }
    };

    public static Comparer comparable_comparer = new Comparer() {
	public int compare(Object one, Object two) {
	    return ((Comparable)one).compareTo(two);
	}
    };

    static public void sortIgnoreCase(String[] stringArray) {
	sortIgnoreCase(stringArray, 0, stringArray.length-1, true);
    }
    /**
     * Sorts lowercased copies as the keys and passes the caller's array as the parallel array, so
     * the original strings are reordered case-insensitively but keep their case.
     */
    static public void sortIgnoreCase(String[] stringArray, int lower, int upper, boolean ascending) {
	if (stringArray == null || 2 > stringArray.length) return;

	String[] strings = new String[stringArray.length];
	for (int i = 0; i < stringArray.length; i++)
	    strings[i] = stringArray[i].toLowerCase();

	sort(strings, stringArray, lower, upper, ascending, ascii_comparer);
    }

    static public void sort(String[] string) {
         sort( string, 0, string.length-1, true, ascii_comparer );
     }

    static public void sort(Comparable[] comparable) {
         sort( comparable, null, 0, comparable.length-1, true );
     }

    static public void sort(Comparable[] arg,
			    int lower,
			    int upper,
			    boolean ascending) {
        sort( arg, null, lower, upper, ascending, comparable_comparer);
    }

    static public void sort(Comparable[] arg1, Object[] arg2, boolean ascending) {
        sort( arg1, arg2, 0, arg1.length-1, ascending );
    }

    static public void sort(Comparable[] arg1,
			    Object[] arg2,
			    int lower,
			    int upper,
			    boolean ascending) {
        sort( arg1, arg2, lower, upper, ascending, comparable_comparer);
    }

    static public void sort(Object[] objects, Comparer comparer) {
         sort( objects, null, 0, objects.length-1, true, comparer );
     }

    static public void sort(Object[] arg,
			    int lower,
			    int upper,
			    boolean ascending,
			    Comparer comparer) {
	sort(arg, null, lower, upper, ascending, comparer);
    }


    static public Object[] sort(Hashtable h) {
        return sort( h, true, comparable_comparer );
    }

    static public Object[] sort(Hashtable h, boolean ascending) {
        return sort( h, ascending, comparable_comparer );
    }

    static public Object[] sort(Hashtable h, Comparer comparer) {
        return sort( h, true, comparer );
    }

    /**
     * The values come out in the table's enumeration order, and that order is then replaced by the
     * sort.
     */
    static public Object[] sort(Hashtable h, boolean ascending, Comparer comparer) {
        Object[] result = new Object[h.size()];
        Enumeration e = h.elements();
        int i = 0;
        while (e.hasMoreElements())
            result[i++] = e.nextElement();
        sort( result, null, 0, result.length-1, ascending, comparer );
        return result;
    }
    static public void sort(Object[] arg1,
			    Object[] arg2,
			    int lower,
			    int upper,
			    boolean ascending,
			    Comparer comparer) {

	// A null or single-element array returns at once; the check uses the whole array's length, not
	// the lower..upper range.
	if( arg1 == null || 2 > arg1.length ) return;

        int Lower = lower;
        int Upper = upper;

	// Example, ascending [3,1,2] over 0..2: the pivot is 1, Lower stops at 0 and Upper stops at 1,
	// and swapping gives [1,3,2]; the recursion on 1..2 then swaps to [1,2,3].
	Object Middle = arg1[(lower+upper)/2];
        Object swapElem = null;
	do
	{
	    if (ascending)
	    {
		// In ascending order, Lower skips elements that are less than the pivot and Upper skips
		// elements greater than it; the descending branch flips both tests.
		while( (Lower < upper) && (0 < comparer.compare( Middle, arg1[Lower]) ))
                    Lower++;

		while( (Upper > lower) && (0 > comparer.compare( Middle, arg1[Upper])) )
                    Upper--;
	    }
	    else
	    {
		while( (Lower < upper) && (0 > comparer.compare( Middle, arg1[Lower])))
                    Lower++;

		while( (Upper > lower) && (0 < comparer.compare( Middle, arg1[Upper])))
                    Upper--;
	    }
	    if( Lower < Upper )
	    {
		swapElem      = arg1[Lower];
		arg1[Lower]   = arg1[Upper];
		arg1[Upper]   = swapElem;
		if (arg2 != null)
		{
		    swapElem      = arg2[Lower];
		    arg2[Lower]   = arg2[Upper];
		    arg2[Upper]   = swapElem;
		}
	    }
	    // Both indices move past the pair just handled; if they stopped on equal elements, this
	    // step is what keeps the loop advancing.
	    if( Lower <= Upper )
	    {
		Lower++;
		Upper--;
	    }
	}
	while( Lower <= Upper );

	// After the loop, Upper < Lower, and each side holds only elements on its own side of the
	// pivot, so each side is sorted separately.
	if( lower < Upper)
	    sort( arg1, arg2, lower, Upper, ascending, comparer );
	if( Lower < upper )
	    sort( arg1, arg2, Lower, upper, ascending, comparer );
    }


}
