/*
 * Holds one node's stat fields and its node number; addStat sets all nine stat fields in one call,
 * while addNode sets the node number on its own.
 */
package netapp.daemons.ndmpd;

/**
 * Node history entry (versions 1 and 2).
 */
public class NdmpFhUnixNode
{
    int ftype;
    int mtime;
    int atime;
    int ctime;
    int uid;
    int gid;
    int mode;
    long size;
    long fh_info;
    int node;

    public void addStat(int ftype, int mtime, int atime, int ctime, int uid,
			int gid, int mode, long size, long fh_info)
    {
	this.ftype = ftype;
	this.mtime = mtime;
	this.atime = atime;
	this.ctime = ctime;
	this.uid = uid;
	this.gid = gid;
	this.mode = mode;
	this.size = size;
	this.fh_info = fh_info;
    }

    public void addNode(int i)
    {
	node = i;
    }
}
