/*
 * Reads a file of fixed-size 128-byte inode records one at a time and decodes fields of the record
 * most recently read. The constructor opens the file behind a buffered stream and records the byte
 * order. readNext fills the shared record buffer, and each current accessor decodes a field at a
 * fixed offset in it using that byte order. Accessors therefore reflect data only after a
 * successful readNext, and each further readNext replaces what they return. close releases the
 * stream and discards any close error.
 */
package netapp.util;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class InodeFile
{

    /**
     * Values of the type byte at _off_type; an unused slot holds 0, which is what currentIsUsed
     * tests.
     */
    public static final int WAFL_TYPE_UNUSED = 0;
    public static final int WAFL_TYPE_REGULAR = 1;
    public static final int WAFL_TYPE_DIRECTORY = 2;
    public static final int WAFL_TYPE_BLOCK_DEV = 3;
    public static final int WAFL_TYPE_CHAR_DEV = 4;
    public static final int WAFL_TYPE_SYMLINK = 5;
    public static final int WAFL_TYPE_SOCKET = 6;
    public static final int WAFL_TYPE_FIFO = 7;
    public static final int WAFL_TYPE_ZOMBIE = 8;
    public static final int WAFL_TYPE_TRANSIENT = 9;
    public static final int WAFL_TYPE_EXT = 10;
    public static final int WAFL_TYPE_EXT_SHARED = 11;

    public static final int FIRST_NONMETA_FILEID = 96;

    /**
     * Read only when a constructor runs, so changing it affects only streams opened afterwards;
     * the default is 80 * 1024 = 81920 bytes.
     */
    public static int BUFSIZE = 80 * 1024;  // File input stream buffer size in bytes.

    /*
     *		total number of bytes in an ondisk
     *	inode
     */
    static final int _struct_size = 128;
    /*
     *		offset of each each element in the inode
     */
    static final int _off_tid = 0;
    static final int _off_type = 1;
    static final int _off_perm = 2;
    static final int _off_flags = 4;
    static final int _off_nlink = 6;
    static final int _off_uid = 8;
    static final int _off_gid = 12;
    static final int _off_size = 16;
    /* _off_size and _off_spare_size hold the two halves of the	*/
    /* 64 bit file size.	*/
    static final int _off_spare_size = 20;
    static final int _off_blk_cnt = 24;
    static final int _off_generation = 28;
    /**
     * The atime, mtime and ctime fields start 8 bytes apart: wafltime_milliseconds reads seconds
     * at the offset and a sub-second count at offset + 4.
     */
    static final int _off_atime = 32;
    static final int _off_mtime = 40;
    static final int _off_ctime = 48;
    static final int _off_crtime = 56;
    static final int _off_xinode = 60;
    /**
     * Three names share offset 64, so they are alternative readings of the same bytes.
     */
    static final int _off_rdev = 64;
    static final int _off_vol_blockno = 64;
    static final int _off_data = 64;

    InputStream _fin;
    /**
     * Holds the single current record; it is allocated once and overwritten by every readNext.
     */
    byte[] _buff;
    BufferedInputStream _bin;
    boolean _bigendian;

    // --- Public methods  --------------------------------------- //
    /**
     * Read the next 128B inode from the inode file.
     * @exception java.io.EOFException At end of file.
     */
    public void readNext()
            throws EOFException, IOException
    {
        // Only a return of -1 at end of stream, or 0, ends reading; any positive byte count is
        // accepted as a record.
        if (_bin.read(_buff, 0, _struct_size) <= 0)
        {
            throw new EOFException();
        }
    }

    /**
     * Close the inode file.
     */
    public void close()
    {
        // Errors on close are dropped, so close never throws.
        try
        {
            _bin.close();
        }
        catch (IOException e)
        {
        }
    }

    public boolean currentIsUsed()
    {
        // Tests the raw type byte, so every type other than WAFL_TYPE_UNUSED counts as used.
        return _buff[_off_type] != 0;
    }

    public int currentTid()
    {
        return uchar(_off_tid);
    }

    public int currentType()
    {
        return uchar(_off_type);
    }

    public int currentPerm()
    {
        return uint2(_off_perm);
    }

    public int currentFlags()
    {
        return uint2(_off_flags);
    }

    public int currentNlink()
    {
        return uint2(_off_nlink);
    }

    public long currentUid()
    {
        return uint4(_off_uid);
    }

    public long currentGid()
    {
        return uint4(_off_gid);
    }

    /** Returns the file size.
     */
    public long currentSize()
    {
        return uint8(_off_size, _off_spare_size);
    }

    public long currentBlkcnt()
    {
        return uint4(_off_blk_cnt);
    }

    public long currentGen()
    {
        return uint4(_off_generation);
    }

    public long currentAtime_milliseconds()
    {
        return wafltime_milliseconds(_off_atime);
    }

    public long currentMtime_milliseconds()
    {
        return wafltime_milliseconds(_off_mtime);
    }

    public long currentCtime_milliseconds()
    {
        return wafltime_milliseconds(_off_ctime);
    }

    public long currentCrtime_milliseconds()
    {
        return wafltime_milliseconds(_off_crtime);
    }

    public long currentAtime_seconds()
    {
        return wafltime_seconds(_off_atime);
    }

    public long currentMtime_seconds()
    {
        return wafltime_seconds(_off_mtime);
    }

    public long currentCtime_seconds()
    {
        return wafltime_seconds(_off_ctime);
    }

    public long currentCrtime_seconds()
    {
        return wafltime_seconds(_off_crtime);
    }

    public long currentXinode()
    {
        return uint4(_off_xinode);
    }

    // --- Private methods  --------------------------------------- //
    private int uchar(int offset)
    {
        return _buff[offset];
    }

    private long wafltime_seconds(int offset)
    {
        return uint4(offset);
    }

    private long wafltime_milliseconds(int offset)
    {
        // Seconds times 1000 plus the second field divided by 1000: 5 seconds with 250000 in the
        // second field gives 5000 + 250 = 5250.
        return uint4(offset) * 1000L +
                uint4(offset + 4) / 1000L; // sub-second part
    }

    private long uint8(int offset, int offset2)
    {
        // Each half is decoded in the file's byte order. With big-endian data the first offset
        // holds the high half, and with little-endian data the second does. Halves 1 at the size
        // offset and 0 at the spare offset give 1 << 32 = 4294967296 when big-endian, but 1 when
        // little-endian.
        long uint4_1 = uint4(offset);
        long uint4_2 = uint4(offset2);
        long result = 0;
        if (_bigendian)
        {
            result = (uint4_1 << 32) | uint4_2;       // sparc cpu
        }
        else
        {
            result = (uint4_2 << 32) | uint4_1;       // x86 cpu
        }
        return result;
    }

    private long uint4(int offset)
    {
        long result;

        // Big endian reads the most significant byte first,
        // little endian reads the bytes backwards.
        if (_bigendian)
        {
            // Each byte is masked with 0xff before it is combined, so sign extension cannot reach
            // higher bits and the result stays in 0..4294967295; bytes 12 34 56 78 give
            // 0x12345678.
            result =
                    (((((((long) (_buff[offset++] & 0xff) << 8) + (_buff[offset++] & 0xff)) << 8) +
                    (_buff[offset++] & 0xff)) << 8) +
                    (_buff[offset++] & 0xff));
        }
        else
        {
            // Starts past the field and pre-decrements, so the last byte becomes the most
            // significant; bytes 78 56 34 12 also give 0x12345678.
            offset += 4;
            result =
                    (((((((long) (_buff[--offset] & 0xff) << 8) + (_buff[--offset] & 0xff)) << 8) +
                    (_buff[--offset] & 0xff)) << 8) +
                    (_buff[--offset] & 0xff));
        }
        return result;
    }

    private int uint2(int offset)
    {
        int result;

        if (_bigendian)
        {
            result =
                    (((_buff[offset++] & 0xff) << 8) + (_buff[offset++] & 0xff));
        }
        else
        {
            // Same scheme for two bytes: stored bytes 34 12 give 0x1234, in the range 0..65535.
            offset += 2;
            result =
                    (((_buff[--offset] & 0xff) << 8) + (_buff[--offset] & 0xff));
        }
        return result;
    }

    /** Open an /.snapshot/xxx/inofile file for reading
     */
    public InodeFile(String volName, String snapName)
            throws FileNotFoundException
    {
        // Builds the path from the two names; volume v and snapshot s give
        // /vol/v/.snapshot/s/inofile.
        this("/vol/" + volName + "/.snapshot/" + snapName + "/inofile",
                // ONTAP's native endianess, false=littleendian
                // true=bigendian
                ONTAP.isNativeBigEndian());
    }

    /** Open an arbitrary inofile file for reading
     * @param filename name of inofile to open
     */
    public InodeFile(String filename, boolean bigEndian)
            throws FileNotFoundException
    {
        // If the file cannot be opened, FileNotFoundException is thrown before any buffer is
        // created.
        _fin = new FileInputStream(filename);
        _buff = new byte[_struct_size];
        _bin = new BufferedInputStream(_fin, BUFSIZE);
        _bigendian = bigEndian;
    }
}
