package netapp.daemons.ndmpd;

/**
 * Path history entry (versions 1 and 2).
 */
public class NdmpFhUnixPath
{
    /**
     * There are no setters; the fields are filled directly within the package.
     */
    String name;
    int ftype;
    int mtime;
    int atime;
    int ctime;
    int uid;
    int gid;
    int mode;
    long size;
    long fh_info;
}
