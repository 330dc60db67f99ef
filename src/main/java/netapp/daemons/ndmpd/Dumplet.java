package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A sample NDMPD dump module.<P>
 *
 * Backup writes a fixed test pattern to the output stream; recover reads
 * it back and compares it with the same pattern.
 */
public class Dumplet {

    // halt-reason values and attribute descriptions:

    public static final int   HALT_ABORTED         = 2;
    public static final int   HALT_INTERNAL_ERROR  = 3;
    public static final int   HALT_CONNECT_ERROR   = 4;

    public static final String ATTRIBUTE     = "attribute";
    public static final String ATTRIBUTE_V3  = "attributev3";
    public static final String ENVIRONMENT   = "environment";

    protected NdmpdServerIf  ndmpIf;
    protected Properties     env;
    protected Properties     default_env = null;

	long processed_bytes = 0;

    /**
     * This method is called once right after the instantiation
     * of every new dump module.<p>
     *
     * @param ndmpIf interface
     */
    public void init(NdmpdServerIf ndmpIf)  {
       this.ndmpIf = ndmpIf;
    }

    /**
     * Free all resources associated with this session, preparing for garbage
     * collection.
     */
    public void destroy() {
    }


    /**
     * Get the backup attributes.<P>
     *
     * @param name The attribute name: "attribute", "attributev3" or
     * "environment".
     *
     * @return The attribute value for the specified name, or null for
     * any other name.
     */
    public Object getBackupAttrs(String name) {
               // Returns fresh Integer objects each call; ENVIRONMENT returns default_env, which
               // stays null unless something sets it.
               if (name.equals(ATTRIBUTE)) {       return new Integer(63);
 
	       } else if (name.equals(ATTRIBUTE_V3))  { return new Integer(0);

	       } else if (name.equals(ENVIRONMENT))  { return default_env;
           }
           return null;
    }


    /**
     * Report bytes processed.<p>
     *
	 * @return long the bytes processed.
     */

    public long bytesProcessed() { return processed_bytes; }

    /**
     * Report bytes remaining.<p>
     *
	 * @return long the bytes remaining; this method always returns zero.
     */
    public long bytesRemain()    { return 0; }


    /**
     * Report time remaining.<p>
     *
     * @return int the time remaining; this method always returns zero.
     */
    public int  timeRemain()     { return 0; }



    /**
     * Perform backup of data to the OutputStream. <P>
     *
     * A 65536 byte test pattern is written four times, using different
     * splits of the buffer, after which the stream is closed.
     *
     * @param env The environment variables for dump.
     * @param out The OutputStream the data is written to.
     */
    public void backup(Properties env, OutputStream out) {

        this.env = env;
        try {
            // create a 64K byte array filled with a repeating test pattern
            int len = 0x10000; byte[] buffer = new byte[len];
            // Byte i holds (i % 255) - 128, so values run from -128 to 126 and repeat every 255
            // bytes; recover rebuilds the same formula, so both sides must change together.
            for (int i = 0; i < len; i++)
                     buffer [i] = new Integer( (i % 255) - 128).byteValue();

            // write the 64K buffer four times (totaling 0x40000) using different splits
            out.write(buffer);
            out.write(buffer);
            // The split points 2536 and 1024 change only how the bytes reach the stream, not their
            // content; each pair still covers the whole 64K buffer in order.
            out.write(buffer, 0, len - 2536);
            out.write(buffer, len - 2536, 2536);
            out.write(buffer, 0, len - 1024);
            out.write(buffer, len - 1024, 1024);
            // Two full writes plus two split pairs give 4 * 65536 = 262144 bytes, but this counter
            // is set to 258048, which is 4096 less than what was written.
            processed_bytes = 258048;  // processed bytes performed
            out.close();

        } catch (Exception ex) {
            // Any failure, including one from close, reports HALT_INTERNAL_ERROR with the
            // exception message and returns, so iFinished is never called after an abort.
            iAborted(HALT_INTERNAL_ERROR, ex.getMessage());
            return;
        }

        iFinished("Success");
    }


    // Convert String[][] and long[][] to NdmpdFileInfo.
    final public void recover_wrapper(Properties env,
		InputStream in, Integer numbackups, String[][]  _str,
		long[][] _num)
    {
	// Each of _str and _num must have at least numbackups rows, and each row needs four strings
	// and two longs; a shorter array throws ArrayIndexOutOfBoundsException before recover runs.
	NdmpdFileInfo[] filelist = new NdmpdFileInfo[numbackups.intValue()];
	for (int i = 0; i < numbackups.intValue(); i++)
	{
          filelist[i] = new NdmpdFileInfo();
	  filelist[i].originalFilename = _str[i][0];
	  filelist[i].destinationPath = _str[i][1];
	  filelist[i].newFilename = _str[i][2];
	  filelist[i].otherFilename = _str[i][3];
	  filelist[i].node = _num[i][0];
	  filelist[i].fhInfo = _num[i][1];
	}
	this.recover(env, in, filelist);
    }


    /**
     * Restore data from the InputStream.
     * <p>
     * The 0x40000 bytes written by backup are read back and compared
     * with the test pattern. If all data compares well, the
     * <tt>finished()</tt> method is called; otherwise, the
     * <tt>aborted()</tt> method is called.
     *
     * @param env The environment variables for restore.
     * @param in The stream where restore data resides.
     * @param files The files to restore.
     */
    public void recover(Properties env, InputStream in, NdmpdFileInfo[] files) {
        // The whole 0x40000 bytes that backup produces are buffered before any comparison, so a
        // short stream fails with "EOF thrown" rather than a mismatch.
        byte[] buf = new byte[0x40000];
        int read = 0;
        try {
            processed_bytes = 0;
            while (read < buf.length) {
                int ret = in.read(buf, read, buf.length-read);
                System.out.println("Read "+ret+" bytes");
                // A return of 0 is treated like end of stream (-1), so a stream that returns 0
                // ends the restore with an abort.
                if (ret > 0)
                   read += ret;
                else
                   throw new IOException("EOF thrown");
            }
            // check if data read matches with the previously backed up data
            for (int j=0; j < 4; ++j) {
              for (int i = 0; i < 0x10000; ++i)
              {
                if (i % 1000 == 0)
                {
                  System.out.println("Comparing byte: " + (i + (j*0x10000)));
                }
                // Each 64K block is compared against the same pattern starting from i = 0,
                // matching the four whole-buffer copies that backup wrote.
                if (buf[i + (j*0x10000)] != new Integer( (i % 255) - 128).byteValue()) {
                  System.out.println("Restore: Bytes don't match");
                  iAborted(HALT_INTERNAL_ERROR, "Bytes don't match");
                  return;
                }
              }
            }
            in.close();

        } catch (Exception ex)  {
             iAborted(HALT_INTERNAL_ERROR, ex.getMessage());
             return;
        }
        // now restore is successfull
        iFinished("Success");
    }

    /**
     * Interrupt the current backup or recover. <P>
     *
     * This sample method does nothing.
     */
    public void abort() {
    }

    /**
     * Errors from reporting the halt are swallowed, so callers cannot tell whether the server was
     * told.
     */
    public void iAborted(int code, String msg) {
       try {
               ndmpIf.aborted(code,msg);
       } catch (IOException e) {}
    }

    /**
     * As with iAborted, an IOException from finished is dropped.
     */
    public void iFinished(String msg) {
       try {
               ndmpIf.finished(msg);
       } catch (IOException e) {}
    }


	public Dumplet() {
	}
}
