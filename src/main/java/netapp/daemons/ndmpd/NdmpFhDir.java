package netapp.daemons.ndmpd;

/**
 * Directory history entry (version 3): names kept as a linked list with the
 * newest first, the count tracking its length.
 */
public class NdmpFhDir
{
    int name_cnt;
    ndmp_file_name nfnptr;
    long node;
    long parent;

    public void addName(int fs_type, String path1, String path2)
    {
	ndmp_file_name nfnp = new ndmp_file_name();

	name_cnt++;
	nfnp.next = nfnptr;
	nfnptr = nfnp;
	nfnptr.fs_type = fs_type;
	nfnptr.ndmp_path1 = path1;
	nfnptr.ndmp_path2 = path2;
    }

    public void addNode(long i)
    {
	node = i;
    }

    public void addParent(long i)
    {
	parent = i;
    }
}
