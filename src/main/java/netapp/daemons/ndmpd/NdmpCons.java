/*
 * Holds the numeric codes of the NDMP wire protocol and the server defaults that go with them:
 * message types, error statuses and their printable names, message numbers for each interface,
 * state and reason values, bitmask flags, address and authentication types. It also provides three
 * helpers that split a 64-bit value into two 32-bit words and join them back. All members are
 * static and package-private, so other classes in this package read them directly and never create
 * an instance.
 */
package netapp.daemons.ndmpd;

public class NdmpCons {

    /*
     * Message types
     */
    static final int NDMP_MESSAGE_REQUEST = 0x0;
    static final int NDMP_MESSAGE_REPLY = 0x1;

    /*
     * Return Status values
     */
    static final int NDMP_NO_ERR = 0x0;
    /**
     * Status codes run from 0x0 to 0x17 with no gaps, which lets ErrStrings below be indexed
     * directly by status.
     */
    static final int NDMP_NOT_SUPPORTED_ERR = 0x1;
    static final int NDMP_DEVICE_BUSY_ERR = 0x2;
    static final int NDMP_DEVICE_OPENED_ERR = 0x3;
    static final int NDMP_NOT_AUTHORIZED_ERR = 0x4;
    static final int NDMP_PERMISSION_ERR = 0x5;
    static final int NDMP_DEV_NOT_OPEN_ERR = 0x6;
    static final int NDMP_IO_ERR = 0x7;
    static final int NDMP_TIMEOUT_ERR = 0x8;
    static final int NDMP_ILLEGAL_ARGS_ERR = 0x9;
    static final int NDMP_NO_TAPE_LOADED_ERR = 0xa;
    static final int NDMP_WRITE_PROTECT_ERR = 0xb;
    static final int NDMP_EOF_ERR = 0xc;
    static final int NDMP_EOM_ERR = 0xd;
    static final int NDMP_FILE_NOT_FOUND_ERR = 0xe;
    static final int NDMP_BAD_FILE_ERR = 0xf;
    static final int NDMP_NO_DEVICE_ERR = 0x10;
    static final int NDMP_NO_BUS_ERR = 0x11;
    static final int NDMP_XDR_DECODE_ERR = 0x12;
    static final int NDMP_ILLEGAL_STATE_ERR = 0x13;
    static final int NDMP_UNDEFINED_ERR = 0x14;
    static final int NDMP_XDR_ENCODE_ERR = 0x15;
    static final int NDMP_NO_MEM_ERR = 0x16;
    static final int NDMP_CONNECT_ERR = 0x17;

    /**
     * ErrStrings[status] gives the name of a status: NDMP_IO_ERR, which is 7, maps to
     * "NDMP_IO_ERR". There are 24 entries, indices 0 to 23, and their order must match the codes
     * above. A status outside that range throws ArrayIndexOutOfBoundsException.
     */
    static final String ErrStrings[] = {"NDMP_NO_ERR",
                                        "NDMP_NOT_SUPPORTED_ERR",
                                        "NDMP_DEVICE_BUSY_ERR",
                                        "NDMP_DEVICE_OPENED_ERR",
                                        "NDMP_NOT_AUTHORIZED_ERR",
                                        "NDMP_PERMISSION_ERR",
                                        "NDMP_DEV_NOT_OPEN_ERR",
                                        "NDMP_IO_ERR",
                                        "NDMP_TIMEOUT_ERR",
                                        "NDMP_ILLEGAL_ARGS_ERR",
                                        "NDMP_NO_TAPE_LOADED_ERR",
                                        "NDMP_WRITE_PROTECT_ERR",
                                        "NDMP_EOF_ERR",
                                        "NDMP_EOM_ERR",
                                        "NDMP_FILE_NOT_FOUND_ERR",
                                        "NDMP_BAD_FILE_ERR",
                                        "NDMP_NO_DEVICE_ERR",
                                        "NDMP_NO_BUS_ERR",
                                        "NDMP_XDR_DECODE_ERR",
                                        "NDMP_ILLEGAL_STATE_ERR",
                                        "NDMP_UNDEFINED_ERR",
                                        "NDMP_XDR_ENCODE_ERR",
                                        "NDMP_NO_MEM_ERR",
                                        "NDMP_CONNECT_ERR"};
    /*
     * Protocol message type values
     */
    /* Connect messages */
    static final int NDMP_CONNECT_OPEN = 0x900;

    /**
     * Message numbers are grouped by their upper bits: 0x9xx connect, 0x1xx config, 0x2xx SCSI,
     * 0x3xx tape, 0x4xx data, 0x5xx notify, 0x6xx log, 0x7xx file history, 0xaxx mover.
     */
    static final int NDMP_CONNECT_CLIENT_AUTH = 0x901;
    /**
     * An alias with the same value, so code that uses either name handles the same message.
     */
    static final int NDMP_CONNECT_AUTH = NDMP_CONNECT_CLIENT_AUTH;
    static final int NDMP_CONNECT_CLOSE = 0x902;
    static final int NDMP_CONNECT_SERVER_AUTH = 0x903;

    /* Config messages */
    static final int NDMP_CONFIG_GET_HOST_INFO = 0x100;
    static final int NDMP_CONFIG_GET_BUTYPE_ATTR = 0x101;
    static final int NDMP_CONFIG_GET_CONNECTION_TYPE = 0x102;
    /**
     * Another alias: the mover-type query and the connection-type query are one message number.
     */
    static final int NDMP_CONFIG_GET_MOVER_TYPE = NDMP_CONFIG_GET_CONNECTION_TYPE;
    static final int NDMP_CONFIG_GET_AUTH_TYPE_ATTR = 0x103;
    static final int NDMP_CONFIG_GET_BUTYPE_INFO = 0x104;
    static final int NDMP_CONFIG_GET_FS_INFO = 0x105;
    static final int NDMP_CONFIG_GET_TAPE_INFO = 0x106;
    static final int NDMP_CONFIG_GET_SCSI_INFO = 0x107;
    static final int NDMP_CONFIG_GET_SERVER_INFO = 0x108;

    /* SCSI messages */
    static final int NDMP_SCSI_OPEN = 0x200;
    static final int NDMP_SCSI_CLOSE = 0x201;
    static final int NDMP_SCSI_GET_STATE = 0x202;
    static final int NDMP_SCSI_SET_TARGET = 0x203;
    static final int NDMP_SCSI_RESET_DEVICE = 0x204;
    static final int NDMP_SCSI_RESET_BUS = 0x205;
    static final int NDMP_SCSI_EXECUTE_CDB = 0x206;

    /* Tape messages */
    static final int NDMP_TAPE_OPEN = 0x300;
    static final int NDMP_TAPE_CLOSE = 0x301;
    static final int NDMP_TAPE_GET_STATE = 0x302;
    static final int NDMP_TAPE_MTIO = 0x303;
    static final int NDMP_TAPE_WRITE = 0x304;
    static final int NDMP_TAPE_READ = 0x305;
    static final int NDMP_TAPE_RESVD1 = 0x306;
    /**
     * Record-size setting reuses the reserved tape slot 0x306, so both names decode to the same
     * message.
     */
    static final int NDMP_TAPE_SET_RECORD_SIZE = NDMP_TAPE_RESVD1;
    static final int NDMP_TAPE_EXECUTE_CDB = 0x307;

    /* Data messages */
    static final int NDMP_DATA_GET_STATE = 0x400;
    static final int NDMP_DATA_START_BACKUP = 0x401;
    static final int NDMP_DATA_START_RECOVER = 0x402;
    static final int NDMP_DATA_ABORT = 0x403;
    static final int NDMP_DATA_GET_ENV = 0x404;
    /**
     * The reserved slots 0x405 and 0x406 keep the numbering continuous, so STOP stays at 0x407.
     */
    static final int NDMP_DATA_RESVD1 = 0x405;
    static final int NDMP_DATA_RESVD2 = 0x406;
    static final int NDMP_DATA_STOP = 0x407;
    static final int NDMP_DATA_CONTINUE = 0x408;
    static final int NDMP_DATA_LISTEN = 0x409;
    static final int NDMP_DATA_CONNECT = 0x40a;

    /* Notify messages */
    static final int NDMP_NOTIFY_PAUSED = 0x500;
    static final int NDMP_NOTIFY_DATA_HALTED = 0x501;
    static final int NDMP_NOTIFY_CONNECTED = 0x502;
    static final int NDMP_NOTIFY_MOVER_HALTED = 0x503;
    static final int NDMP_NOTIFY_MOVER_PAUSED = 0x504;
    static final int NDMP_NOTIFY_DATA_READ = 0x505;

    /* Log messages */
    static final int NDMP_LOG_LOG = 0x600;
    static final int NDMP_LOG_DEBUG = 0x601;
    static final int NDMP_LOG_FILE = 0x602;
    static final int NDMP_LOG_MESSAGE = 0x603;

    /* File history messages */
    static final int NDMP_FH_ADD_UNIX_PATH = 0x700;
    static final int NDMP_FH_ADD_UNIX_DIR = 0x701;
    static final int NDMP_FH_ADD_UNIX_NODE = 0x702;
    static final int NDMP_FH_ADD_FILE = 0x703;
    static final int NDMP_FH_ADD_DIR = 0x704;
    static final int NDMP_FH_ADD_NODE = 0x705;

    /* Mover messages */
    static final int NDMP_MOVER_GET_STATE = 0xa00;
    static final int NDMP_MOVER_LISTEN = 0xa01;
    static final int NDMP_MOVER_CONTINUE = 0xa02;
    static final int NDMP_MOVER_ABORT = 0xa03;
    static final int NDMP_MOVER_STOP = 0xa04;
    static final int NDMP_MOVER_SET_WINDOW = 0xa05;
    static final int NDMP_MOVER_READ = 0xa06;
    static final int NDMP_MOVER_CLOSE = 0xa07;
    static final int NDMP_MOVER_SET_RECORD_SIZE = 0xa08;
    static final int NDMP_MOVER_CONNECT = 0xa09;

    /* Message type values reserved for vendors */
    static final int NDMP_VENDORS_BASE = 0xf000;
    /**
     * Message numbers at or above NDMP_VENDORS_BASE fall outside the standard groups listed above.
     */
    static final int NDMP_RESERVED = 0xff00;

    /* Connection status values */
    static final int NDMP_CONNECTED = 0x00;
    static final int NDMP_SHUTDOWN = 0x01;
    static final int NDMP_REFUSED = 0x02;

    /* Authentication types */
    static final int NDMP_AUTH_NONE = 0x00;
    /**
     * NDMP_AUTH_TYPES further down lists TEXT and MD5 but not NONE.
     */
    static final int NDMP_AUTH_TEXT = 0x01;
    static final int NDMP_AUTH_MD5 = 0x02;

    /**
     * 16 bytes, the length of an MD5 digest.
     */
    static final int NDMP_AUTH_DIGEST_LEN = 0x10;

    /* The following are used only in bu_attrs messages */
    static final int NDMP_NO_BACKUP_FILELIST = 0x01;
    /**
     * Single-bit flags combined with OR: NDMP_NO_BACKUP_FILELIST | NDMP_NO_BACKUP_FHINFO = 0x03.
     */
    static final int NDMP_NO_BACKUP_FHINFO = 0x02;

    static final int NDMP_NO_RECOVER_FILELIST = 0x04;
    static final int NDMP_NO_RECOVER_FHINFO = 0x08;
    static final int NDMP_NO_RECOVER_RESVD = 0x10;
    static final int NDMP_NO_RECOVER_INC_ONLY = 0x20;


    /*
     * Values specified in the bu_attrs bitfield
     */
    static final int NDMP_BUTYPE_BACKUP_FILE_HISTORY = 0x01;
    /**
     * Each attribute takes its own bit, so a set is their OR: file history, direct backup and
     * incremental backup give 0x01 | 0x08 | 0x20 = 0x29.
     */
    static final int NDMP_BUTYPE_BACKUP_FILELIST = 0x02;
    static final int NDMP_BUTYPE_RECOVER_FILELIST = 0x04;
    static final int NDMP_BUTYPE_BACKUP_DIRECT = 0x08;
    static final int NDMP_BUTYPE_RECOVER_DIRECT = 0x10;
    static final int NDMP_BUTYPE_BACKUP_INCREMENTAL = 0x20;
    static final int NDMP_BUTYPE_RECOVER_INCREMENTAL = 0x40;
    static final int NDMP_BUTYPE_BACKUP_UTF8 = 0x80;
    static final int NDMP_BUTYPE_RECOVER_UTF8 = 0x100;
    /* The following are used only in NDMP_CONFIG_GET_FS_INFO message */
    static final int NDMP_FS_INFO_TOTAL_SIZE_INVALID = 0x01;
    /**
     * Bits set in the file system info bitmap; each one marks the matching size or inode field as
     * invalid.
     */
    static final int NDMP_FS_INFO_USED_SIZE_INVALID = 0x02;
    static final int NDMP_FS_INFO_AVAIL_SIZE_INVALID = 0x04;
    static final int NDMP_FS_INFO_TOTAL_INODES_INVALID = 0x08;
    static final int NDMP_FS_INFO_USED_INODES_INVALID = 0x10;


    static final int NDMP_TAPE_ATTR_REWIND = 0x01;
    static final int NDMP_TAPE_ATTR_UNLOAD = 0x02;

    /* Data states, operations and halt reasons */
    static final int NDMP_DATA_STATE_IDLE = 0x00;
    static final int NDMP_DATA_STATE_ACTIVE = 0x01;

    /**
     * The values below overlap with the _v1 names, so decoding a state needs the protocol version:
     * 0x02 is HALTED here but PAUSED under _v1, and 0x03 is LISTEN here but HALTED under _v1.
     */
    static final int NDMP_DATA_STATE_HALTED = 0x02;
    static final int NDMP_DATA_STATE_LISTEN = 0x03;
    static final int NDMP_DATA_STATE_CONNECTED = 0x04;

    static final int NDMP_DATA_STATE_PAUSED_v1 = 0x02;
    static final int NDMP_DATA_STATE_HALTED_v1 = 0x03;

    /**
     * Bits telling whether the byte or time estimate in a data state reply is present.
     */
    static final int NDMP_DATA_STATE_EST_BYTES_REMAIN = 0x01;
    static final int NDMP_DATA_STATE_EST_TIME_REMAIN = 0x02;

    static final int NDMP_DATA_OP_NOACTION = 0x00;
    static final int NDMP_DATA_OP_BACKUP = 0x01;

    static final int NDMP_DATA_OP_RESTORE = 0x02;

    static final int NDMP_DATA_HALT_NA = 0x00;
    static final int NDMP_DATA_HALT_SUCCESSFUL = 0x01;
    static final int NDMP_DATA_HALT_ABORTED = 0x02;
    static final int NDMP_DATA_HALT_INTERNAL_ERROR = 0x03;
    static final int NDMP_DATA_HALT_CONNECT_ERROR = 0x04;

    /**
     * Same overlap for halt reasons: 0x03 means INTERNAL_ERROR in the set above but MEDIA_ERROR
     * under _v1, and INTERNAL_ERROR under _v1 moves to 0x04.
     */
    static final int NDMP_DATA_HALT_MEDIA_ERROR_v1 = 0x03;
    static final int NDMP_DATA_HALT_INTERNAL_ERROR_v1 = 0x04;

    /* following codes are used in MOVER_GET_STATE messages */
    static final int NDMP_MOVER_STATE_IDLE = 0x00;
    /**
     * Mover states are consecutive values 0 to 4, separate from the data states, so the same
     * number can mean different things in the two state spaces.
     */
    static final int NDMP_MOVER_STATE_LISTEN = 0x01;
    static final int NDMP_MOVER_STATE_ACTIVE = 0x02;
    static final int NDMP_MOVER_STATE_PAUSED = 0x03;
    static final int NDMP_MOVER_STATE_HALTED = 0x04;

    static final int NDMP_MOVER_PAUSE_NA = 0x00;
    /**
     * Pause reasons; NA (0) marks a mover that is not paused.
     */
    static final int NDMP_MOVER_PAUSE_EOM = 0x01;
    static final int NDMP_MOVER_PAUSE_EOF = 0x02;
    static final int NDMP_MOVER_PAUSE_SEEK = 0x03;
    static final int NDMP_MOVER_PAUSE_MEDIA_ERROR = 0x04;
    static final int NDMP_MOVER_PAUSE_EOW = 0x05;

    static final int NDMP_MOVER_HALT_NA = 0x00;
    /**
     * Halt reasons; NA (0) marks a mover that has not halted.
     */
    static final int NDMP_MOVER_HALT_CONNECTION_CLOSED = 0x01;
    static final int NDMP_MOVER_HALT_ABORTED = 0x02;
    static final int NDMP_MOVER_HALT_INTERNAL_ERROR = 0x03;
    static final int NDMP_MOVER_HALT_CONNECT_ERROR = 0x04;

    /*
     * Mover modes
     */
    static final int NDMP_MOVER_MODE_READ = 0x00;
    /**
     * Direction of the mover: read, write, or data.
     */
    static final int NDMP_MOVER_MODE_WRITE = 0x01;
    static final int NDMP_MOVER_MODE_DATA = 0x02;

    /* Address types */
    static final int NDMP_ADDR_LOCAL = 0x0;
    /**
     * NDMP_ADDR_TYPES_V1 to V3 further down are built from these values.
     */
    static final int NDMP_ADDR_TCP = 0x1;
    static final int NDMP_ADDR_FC = 0x2;
    static final int NDMP_ADDR_IPC = 0x3;

    /**
     * Direction of data for a SCSI execute request.
     */
    static final int NDMP_SCSI_DATA_IN = 0x01;
    static final int NDMP_SCSI_DATA_OUT = 0x02;

    /* The following are used for tape attribute bitmap field */
    static final int NDMP_TAPE_NOREWIND = 0x08;
    /**
     * Bits 0x08 to 0x40 of the tape attribute bitmap; the NDMP_TAPE_STATE_ names below repeat the
     * same four values.
     */
    static final int NDMP_TAPE_WR_PROT = 0x10;
    static final int NDMP_TAPE_ERROR = 0x20;
    static final int NDMP_TAPE_UNLOAD = 0x40;

    static final int NDMP_TAPE_READ_MODE = 0x00;
    static final int NDMP_TAPE_RDWR_MODE = 0x01;
    /**
     * Integer.MAX_VALUE, well apart from the two small mode values above.
     */
    static final int NDMP_TAPE_NDELAY_MODE = 0x7fffffff;

    /* The following are used in the TAPE_GET_STATE message bitmap field */

    static final int NDMP_TAPE_STATE_NUM_INVALID = 0x01;
    /**
     * Bits in the tape state bitmap; each one marks the matching field of the reply as invalid.
     */
    static final int NDMP_TAPE_STATE_SOFT_ERRORS_INVALID = 0x02;
    static final int NDMP_TAPE_STATE_BLOCK_SIZE_INVALID = 0x04;
    static final int NDMP_TAPE_STATE_BLOCKNO_INVALID = 0x08;
    static final int NDMP_TAPE_STATE_TOTAL_SPACE_INVALID = 0x10;
    static final int NDMP_TAPE_STATE_SPACE_REMAIN_INVALID = 0x20;
    static final int NDMP_TAPE_STATE_PARTITION_INVALID = 0x40;

    static final int NDMP_TAPE_STATE_NOREWIND = 0x08;
    static final int NDMP_TAPE_STATE_WR_PROT = 0x10;

    static final int NDMP_TAPE_STATE_ERROR = 0x20;
    static final int NDMP_TAPE_STATE_UNLOAD = 0x40;



    /* The following are used in the MTIO_xxx messages type */

    static final int NDMP_MTIO_FSF = 0x00;
    /**
     * Tape motion operations, numbered 0 to 6 in a row.
     */
    static final int NDMP_MTIO_BSF = 0x01;
    static final int NDMP_MTIO_FSR = 0x02;
    static final int NDMP_MTIO_BSR = 0x03;
    static final int NDMP_MTIO_REW = 0x04;
    static final int NDMP_MTIO_EOF = 0x05;
    static final int NDMP_MTIO_OFF = 0x06;


    /*
     * All other definitions
     */
    static final String NDMP_VENDOR_NAME = "Network Appliance";
    static final String NDMP_PRODUCT_NAME = "Network Appliance NDMP server";
    static final String NDMP_REVISION_NUMBER = "3.0";
    /**
     * A key string, not a number; the version values are the shorts below.
     */
    static final String NDMP_VERSION = "NDMP_VERSION";
    static final int NDMP_AUTH_TYPES[] = {NDMP_AUTH_TEXT, NDMP_AUTH_MD5};
    /**
     * Version 1 offers only local addressing, while versions 2 and 3 also offer TCP; each version
     * has its own array even where the contents match.
     */
    static final int NDMP_ADDR_TYPES_V1[] = {NDMP_ADDR_LOCAL};
    static final int NDMP_ADDR_TYPES_V2[] = {NDMP_ADDR_LOCAL, NDMP_ADDR_TCP};
    static final int NDMP_ADDR_TYPES_V3[] = {NDMP_ADDR_LOCAL, NDMP_ADDR_TCP};
    /**
     * Port 10000, which is used as the server's listening port.
     */
    static final int NDMP_PORT_NUMBER = 10000;
    /**
     * Both paths end in a slash, so a file name can be appended directly.
     */
    static final String NDMP_DEBUG_PATH = "/etc/log/";
    static final String NDMP_DUMPLETS_PATH = "/etc/java/ndmpd/";
    /**
     * 2 * 1024 * 1024 = 2097152 bytes.
     */
    static final int NDMP_TAPE_RECORD_SIZE_MAX = 2 * 1024 * 1024; // 2 MB
    /**
     * Zero marks a record size that has not been set, which sets it apart from any real size.
     */
    static final int NDMP_RECORDSIZE_NOT_SET = 0;
    /**
     * Default and maximum are both 3, so the default is already the highest version.
     */
    static final short NDMP_DEFAULT_VERSION = 3;
    static final short NDMP_MAX_VERSION = 3;

    /* tape block size */
    static final short TP_BSIZE = 1024;

    /**
     * Arithmetic shift right by 32, then truncation to int: 0x0000000500000007L gives 5, and -1L
     * gives -1. The mask on an int leaves it unchanged.
     */
    static int getHighWord(long value) {
        return (new Long(value >> 32).intValue()) & 0xffffffff;
    }

    /**
     * Truncates to the low 32 bits: 0x0000000500000007L gives 7, while 0x80000000L gives
     * Integer.MIN_VALUE, a negative int.
     */
    static int getLowWord(long value) {
        return (new Long(value).intValue()) & 0xffffffff;
    }

    /**
     * The high word moves into the upper 32 bits. The low word is zero-extended by shifting left
     * 32 and then unsigned right 32, so its sign bits are dropped: toLong(5, 7) is
     * 0x0000000500000007L, and toLong(0, -1) is 4294967295, not -1. toLong(getHighWord(v),
     * getLowWord(v)) gives back v for every long v.
     */
    static long toLong(int highWord, int lowWord) {
        return (((new Integer(highWord).longValue()) << 32) & 0xffffffff00000000L) |
               (((new Integer(lowWord).longValue()) << 32) >>> 32) & 0xffffffffL;
    }

}
