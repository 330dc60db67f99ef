package netapp.device;

/**
 * A SCSI command block: the cdb, the data buffer and its direction
 * (flags 1 data in, 2 data out), the sense buffer and the returned status.
 */
public
class ScsiCcb {
    /**
     * 1 data in, 2 data out.
     */
    public int     flags;
    public int     timeout;
    public byte[]  cdb;
    public int     cdb_len;
    public byte[]  data;
    public int     data_len;
    public byte[]  sense;
    public int     sense_len;
    /**
     * Set after the command has run.
     */
    public byte    status;
}
