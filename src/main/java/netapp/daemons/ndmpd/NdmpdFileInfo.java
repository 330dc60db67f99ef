package netapp.daemons.ndmpd;

/**
 * One entry of a recover request's file list, as handed to a Dumplet.
 */
public class NdmpdFileInfo
{
    /**
     * Fields that are never set stay null or 0.
     */
    public String originalFilename;
    public String destinationPath;
    public String newFilename;
    public String otherFilename;
    public long node;
    public long fhInfo;
}
