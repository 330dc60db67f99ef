/*
 * Collects file-history data for one file: each addName and addStat call prepends a node to its
 * singly linked list, so the newest entry comes first, and bumps name_cnt or stat_cnt to match the
 * list length; addNode and addFhInfo just overwrite single values.
 */
package netapp.daemons.ndmpd;

public class NdmpFhFile
{
    int name_cnt;
    ndmp_file_name nfnptr;
    int stat_cnt;
    ndmp_file_stat nfsptr;
    long node;
    long fh_info;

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

    public NdmpFhFile()
    {
	nfnptr = null;
	nfsptr = null;
    }
}
