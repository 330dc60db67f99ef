package netapp.daemons.ndmpd;

/**
 * Directory history entry (version 3): the names and node of a file history entry, and the
 * parent directory's node.
 */
public class NdmpFhDir extends NdmpFhFile
{
    long parent;

    /**
     * The parent node is a long here, unlike the int used by the version 1 and 2 entries.
     */
    public void addParent(long i)
    {
	parent = i;
    }
}
