package netapp.daemons.ndmpd;

/**
 * One name of a file history entry, in a linked list.
 */
class ndmp_file_name
{
    /**
     * A null next ends the list.
     */
    ndmp_file_name next;
    int fs_type;
    String ndmp_path1;
    String ndmp_path2;
}
