package netapp.daemons.ndmpd;

/**
 * One stat record of a file history entry, in a linked list.
 */
class ndmp_file_stat
{
    /**
     * A null next ends the list.
     */
    ndmp_file_stat next;
    int invalid;
    int fs_type;
    int ftype;
    int mtime;
    int atime;
    int ctime;
    int owner;
    int group;
    int fattr;
    long size;
    int links;
}
