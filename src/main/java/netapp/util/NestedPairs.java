package netapp.util;

import java.util.Enumeration;

/**
 * NestedPairs are like Pairs, except that they can have a parent.
 * Parent Pairs are inherited and can be overridden by child
 * instances.
 */
public class NestedPairs extends Pairs
{
    /**
     * Set only by the constructor; null means no parent and all lookups stay local.
     */
    private Pairs m_parent;
        
    /**
     * Retrieve the value associated with the specified name, without
     * searching the parent.
     * @param key Name to retrieve
     * @return Retrieved value as a String
     */
    public String getNoRecursion(String key)
    {
        return getNoRecursion(key, null);
    }
    
    /**
     * Retrieve the value associated with the specified name, without
     * searching the parent.  If the value does not exist,
     * the default will be returned.
     * @param key Name to retrieve
     * @param defaultv Default value returned if name does not exist
     * @return Retrieved value as a String
     */
    public String getNoRecursion(String key, String defaultv)
    {
        // super.get bypasses this class's get; calling get here would recurse endlessly, since get
        // calls this method.
        String val = super.get(key);
            if (val == null && defaultv != null)
                val = defaultv;
        return val;
    }

    /**
     * Retrieve the value associated with the specified name.  If
     * a value does not exist, this will check the parent.
     * If key does not exist, then null will be returned.
     * @param key Name to retrieve
     * @return Retrieved value as a String
     */
    public String get(String key)
    {
        // A local value hides the parent's value for the same key.
        String val = getNoRecursion(key, null); // look locally first
        if (val == null && m_parent != null) // then look in parent
            val = m_parent.get(key);
        return val;
    }
    
    /**
     * Retrieve the value associated with the specified name.  If
     * a value does not exist, this will check the parent and use
     * the default if not found.
     * @param key Name to retrieve
     * @param defaultv Default value returned if name does not exist
     * @return Retrieved value as a String
     */
    public String get(String key, String defaultv)
    {
        // The default applies only after this object and every parent miss.
        String val = get(key);
        if (val == null && defaultv != null)
            val = defaultv;
        return val;
    }
    
    /**
     * Get the set of names in this collection, without searching
     * the parent.
     * @return an enumerator over the names
     */
    public Enumeration getNamesNoRecursion()
    {
        // Only this object's own table; parent names are left out.
        return table.keys();
    }

    /**
     * Get the set of names in this collection and its parent.
     * @return an enumerator over the names
     */
    public Enumeration getNames()
    {
        return getNames("");
    }
    
    /**
     * Get the subset of names with the specified prefix from this
     * collection and its parent.
     * @return an enumerator over the names
     */
    public Enumeration getNames(String prefix)
    {
        return getNamesVector(prefix).elements();
    }
    
    /**
     * Get the set of names in this collection and its parent.
     * @return an SortableVector containing the names
     */
    public SortableVector getNamesVector()
    {
        return getNamesVector("");
    }

    /**
     * Get the subset of names with the specified prefix from this
     * collection and its parent.
     * @return an SortableVector containing the names
     */
    public SortableVector getNamesVector(String prefix)
    {
        
        // Local names come first, then the parent's names not already present.
        SortableVector shallowvec = super.getNamesVector(prefix);
        
            // were done if we dont have a parent
        if (parent() == null)
            return shallowvec;
        
        // get the parent's names
        Enumeration deepnames = parent().getNames(prefix);
        // union the deep names
        while (deepnames.hasMoreElements())
        {
            String name = (String)deepnames.nextElement();
            // Names the child already holds are skipped, so each name appears once.
            if (!shallowvec.contains(name))
                shallowvec.addElement(name);
        }
        return shallowvec; // return the union
    }
    
    /** 
     * Get a reference to the Pairs object this NestedPairs object 
     * inherits from.
     * @return a Pairs reference or null
     */
    public Pairs parent()
    {
        return m_parent;
    }

    public NestedPairs()
    {
        this(null, null);
    }
    
    public NestedPairs(Pairs parent)
    {
        this(parent, null);
    }
    
    public NestedPairs(Pairs parent, String filename)
    {
        // filename goes straight to Pairs; the constructors without a file pass null.
        super(filename);
        m_parent = parent;
    }
}
