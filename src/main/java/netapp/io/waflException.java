package netapp.io;

import java.io.IOException;

// Error messages for WAFL. Mainly mirror the BSD ones, but there
// are some others specific to the NetApp product.


/**
 * Generic exception thrown when an error occurs within WAFL
 * If an integer error code is set, the values returned are the BSD ones,
 * and corresponding to the "strerror" function output (errno.h).
 */

public class waflException extends IOException {

	// list of error messages returned by WAFL (native calls)
	private static String[] msgs = {
		"",					// error 0 - no error
		"Operation not permitted (NFS)",	// error 1
		"No such file or directory (NFS)",	// error 2
		"No such process",			// error 3
		"Interrupted system call",		// error 4
		"Input/output error (NFS)",		// error 5
		"Device not configured (NFS)",		// error 6
		"Argument list too long",		// error 7
		"Exec format error",			// error 8
		"Bad file descriptor",			// error 9
		"No child processes",			// error 10
		"Resource deadlock avoided",		// error 11
		"Cannot allocate memory",		// error 12
		"Permission denied (NFS)",		// error 13
		"Bad address",				// error 14
		"Block device required",		// error 15
		"Device busy",				// error 16
		"File exists (NFS)",			// error 17
		"Cross-device link (NFS)",		// error 18
		"Operation not supported by device (NFS)",		// error 19
		"Not a directory (NFS)",		// error 20
		"Is a directory (NFS)",			// error 21
		"Invalid argument (NFS)",		// error 22
		"Too many open files in system",	// error 23
		"Too many open files",			// error 24
		"Inappropriate ioctl for device",	// error 25
		"Text file busy",			// error 26
		"File too large (NFS)",			// error 27
		"No space left on device (NFS)",	// error 28
		"Illegal seek",				// error 29
		"Read-only file system (NFS)",		// error 30
		"Too many links (NFS)",			// error 31
		"Broken pipe",				// error 32
		"Numerical argument out of domain",	// error 33
		"Result too large",			// error 34
		"Resource temporarily unavailable",	// error 35
		"Operation now in progress",		// error 36
		"Operation already in progress",	// error 37
		"Socket operation on non-socket",	// error 38
		"Destination address required",		// error 39
		"Message too long",			// error 40
		"Protocol wrong type for socket",	// error 41
		"Protocol not available",		// error 42
		"Protocol not supported",		// error 43
		"Socket type not supported",		// error 44
		"Operation not supported on socket",	// error 45
		"Protocol family not supported",	// error 46
		"Address family not supported by protocol family",	// error 47
		"Address already in use",		// error 48
		"Can't assign requested address",	// error 49
		"Network is down",			// error 50
		"Network is unreachable",		// error 51
		"Network dropped connection on reset",	// error 52
		"Software caused connection abort",	// error 53
		"Connection reset by peer",		// error 54
		"No buffer space available",		// error 55
		"Socket is already connected",		// error 56
		"Socket is not connected",		// error 57
		"Can't send after socket shutdown",	// error 58
		"Too many references: can't splice",	// error 59
		"Connection timed out",			// error 60
		"Connection refused",			// error 61
		"Too many levels of symbolic links",	// error 62
		"File name too long (NFS)",		// error 63
		"Host is down",				// error 64
		"No route to host",			// error 65
		"Directory not empty (NFS)",		// error 66
		"Too many processes",			// error 67
		"Too many users",			// error 68
		"Disc quota exceeded (NFS)",		// error 69
		"Stale NFS file handle (NFS)",		// error 70
		"Too many levels of remote in path (NFS)",		// error 71
		"RPC struct is bad",			// error 72
		"RPC version wrong",			// error 73
		"RPC prog. not avail",			// error 74
		"Program version wrong",		// error 75
		"Bad procedure for program",		// error 76
		"No locks available",			// error 77
		"Function not implemented",		// error 78
		"Inappropriate file type or format",	// error 79
		"MTU too large",  // error 80

		// Placeholders for a range of numbers without a message
		"Volume is offline",	// 81
		"",		// 82
		"",		// 83
		"",		// 84
		"",		// 85
		"",		// 86
		"",		// 87
		"",         // 88
		"",         // 89
		"",         // 90
		"",         // 91
		"",         // 92
		"",         // 93
		"",         // 94
		"",         // 95
		"",         // 96
		"",         // 97
		"",         // 98
		"(NFS?)",          // 99
		
		"CIFS - error before last component",	// 100
		"CIFS - can't open file, somebody's locked it",	// 101
		"CIFS - character in file name not legal in Windows",	// 102
		"CIFS - WAFL's create_lock call blocked",	// 103
		"CIFS - DFS path not covered",	// 104
		"xinode has a bad format",	// 105
		"xinode has a bad format",	// 106
		"security descriptor has bad owner",	// 107

	};

	/*----------------------------------------------------------------
	 * private or protected data
	 */

	private int errno;
	/**
	 * The message is held here and not passed to the IOException constructor. getMessage below
	 * reads it from this field.
	 */
	private String msg;

	/*----------------------------------------------------------------
	 * public methods
	 */

	/** get the error code
	 * 
	 */
	public int getError() {
		return errno;
	}

	/**
	 * This overrides getMessage to return the local field, so a constructor that never set msg
	 * yields null.
	 */
	public String getMessage() {
		return msg;
	}

	/**
	 * constructor - sets an error code, and retrieves the associated message
	 * @param n
	 */
	public waflException(int n) {
		errno = n;

		// Codes 0, negative codes and codes of msgs.length or more leave msg null. For example, 0
		// and 200 both give a null message, while 81 gives "Volume is offline". Codes 82 to 98
		// give an empty string.
		if ((n > 0) && (n < msgs.length))
			msg = msgs[n];
	}

	/**
	 * constructor - sets an error code, and retrieves the associated message
	 * (as above, with the message passed as an extra parameter so that the
	 * thrower can add some information)
	 * @param n
	 * @param s
	 */
	public waflException(int n, String s) {
		// The given text replaces the table lookup entirely, so the code is kept but its table
		// message is not used.
		errno = n;
		msg = s;
	}

	/**
	 * constructor - sets a message
	 * @param s
	 */
	public waflException(String s) {
		// errno stays 0 here, so getError() cannot tell this case apart from code 0.
		msg = s;
	}
}
