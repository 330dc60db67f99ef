/*
 * Holds one directory entry's name, node number and parent node, each set through its own add
 * method.
 */
package netapp.daemons.ndmpd;

/**
 * Directory history entry (versions 1 and 2).
 */
public class NdmpFhUnixDir
{
    String name;
    int node;
    int parent;

    public void addName(String s)
    {
	name = s;
    }

    public void addNode(int i)
    {
	node = i;
    }

    public void addParent(int i)
    {
	parent = i;
    }
}
