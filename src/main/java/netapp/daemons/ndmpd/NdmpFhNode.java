package netapp.daemons.ndmpd;

/**
 * Node history entry (version 3): stats kept as a linked list with the
 * newest first, the count tracking its length.
 */
public class NdmpFhNode
{
    int stat_cnt;
    ndmp_file_stat nfsptr;
    long node;
    long fh_info;

    public void addStat(int f_i, int fs_type, int ftype, int mtime, int atime,
			int ctime, int owner, int group, int fattr, long fsize,
			int fl)
    {
	ndmp_file_stat nfsp = new ndmp_file_stat();

	stat_cnt++;
	nfsp.next = nfsptr;
	nfsptr = nfsp;
	nfsptr.invalid = f_i;
	nfsptr.fs_type = fs_type;
	nfsptr.ftype = ftype;
	nfsptr.mtime = mtime;
	nfsptr.atime = atime;
	nfsptr.ctime = ctime;
	nfsptr.owner = owner;
	nfsptr.group = group;
	nfsptr.fattr = fattr;
	nfsptr.size = fsize;
	nfsptr.links = fl;
    }

    public void addNode(long i)
    {
	node = i;
    }

    public void addFhInfo(long i)
    {
	fh_info = i;
    }
}
