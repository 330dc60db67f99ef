package netapp.daemons.ndmpd;

import java.io.OutputStream;

/**
 * The tape named "null": a sink that discards what is written.
 */
class NdmpdNullOutputStream extends OutputStream
{
    public void write(int b)
    {
    }

    /**
     * The arguments are ignored and not range-checked; nothing is thrown.
     */
    public void write(byte[] b, int off, int len)
    {
    }
}
