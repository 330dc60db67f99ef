package netapp.daemons.ndmpd;

/**
 * Node history entry (version 3): the stats, node and fh_info of a file history entry.
 */
public class NdmpFhNode extends NdmpFhFile
{
}
