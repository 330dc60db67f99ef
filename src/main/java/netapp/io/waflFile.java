package netapp.io;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;

// PERMISSIONS NOTE: the wafl permissions differ from Sun - for example,
// an int for user id instead of user name etc.
//-----------------------------------------------------------------------------
// waflFile.perm() may carry these DOS attribute bits:
//		16384 -	system attribute bit
//		 8192 -	hidden attribute bit
//		 4096 -	archive attribute bit
//-----------------------------------------------------------------------------
// getDosAttributes() returns these bits, with the flags in the upper 16 bits.

public class waflFile extends File {

	/*----------------------------------------------------------------
	 * private or protected data
	 */

	// types (from the WAFL enumeration)
	public static final int WF_INVALID  = 0;
	public static final int WF_REG      = 1;
	public static final int WF_DIR      = 2;
	public static final int WF_BLK      = 3;
	public static final int WF_CHR      = 4;
	public static final int WF_SYMLNK   = 5;
	public static final int WF_SOCKET   = 6;
	public static final int WF_FIFO     = 7;

	private static final int WF_ZOMBIE	   = 8;
	private static final int WF_TRANSIENT	= 9;		/* 'transient' file */
	private static final int WF_EXT		   = 10;		/* extended NT attribs */
	private static final int WF_EXT_SHARED	= 11;		/* extended NT attribs */

	// third set of permissions, added only for DOS file attributes
	//--------------
	protected static final int	PERM_SYSATTR	= 16384;
	protected static final int	PERM_HIDDENATTR	=  8192;
	protected static final int	PERM_ARCHIVE_ATTR =  4096;
	/**
	 * 4096 + 8192 + 16384 = 28672. This mask keeps only the three DOS attribute bits of perm.
	 */
	protected static final int	PERM_HIDDEN		= PERM_ARCHIVE_ATTR + PERM_SYSATTR + PERM_HIDDENATTR;	//28672

	// flags, shifted into the higher 16 bits by getDosAttributes()
	//-------------------------------------------
	protected static final int FLAG_READONLY     = 1;    // FS, NFS, and NT
	protected static final int FLAG_DOSATTRS_OK  = 2;    // FS only; DOS attribs OK
	protected static final int FLAG_NFSREADONLY  = 4;    // NFS only; readonly

	/** the parent waflFile, when constructed from one */
	private waflFile parent;

	// filehandle elements
	//------------------------------------------------------------
	private int     fh_snapid;
	private int     fh_flags;

	// stat() structure elements
	//------------------------------------------------------------
	protected int		type;       // one of the WF_* types
	protected int		qtreeSecurity;
	protected int		fileSecurity;
	protected int		perm;
	protected int		flags;
	protected int		nlink;
	protected int		uid;
	protected int		gid;

	protected int		tid;	//tmp id for unknown UNIX IDs
	protected long		size;

	protected int		blocksize;
	protected int		specdata1;	// major
	protected int		specdata2;	// minor
	protected int		blocks;
	protected int		fsid;
	protected int		fileid;
	protected int		generation;

	protected long		atime;  // long, cause must c
	protected long		mtime;  // be positive (unsigned
	protected long		ctime;  // int).
	protected long		crtime; // creation time (not UNIX)

	/** following links by default */
	public boolean followLink = true;

	// "private" methods
	/*----------------------------------------------------------------
	 * initialization method(s)
	 */

	private void init(String fname) {
		// Check if we have permissions to create files in wafl
		SecurityManager s = System.getSecurityManager();
		// Without a security manager nothing is checked. With one, a SecurityException thrown here
		// escapes from every constructor.
		if (s != null) {
			s.checkSecurityAccess("wafl");
		}
	}
	/*----------------------------------------------------------------
	 * protected methods
	 */

	/** changes File behaviour when it runs into a symlink in the file system.
	 * False means it will treat the link as is. True means it will follow it.
	 */
	protected void followLinks(boolean b) {
		followLink = b;
	}

	/**
	 * updates the file stats, following links if b is true
	 */
	protected void stat(boolean b) throws waflException {
		// When b is true, stat0 follows symlinks; otherwise lstat0 reports the link itself. A
		// non-zero result becomes a waflException carrying that code.
		int err = (b) ? stat0() : lstat0();
		if (err != 0)
			throw new waflException(err);
	}

	private native int stat0();
	private native int lstat0();

	/*----------------------------------------------------------------
	 * public methods
	 */

	/**
	 * writes the content of a NetApp file in a socket
	 */

	public int writeSocket(Socket s) throws waflException{
		int n = writeSocket0(s);
		// A negative count means failure, and this exception carries no error code. Zero or more
		// is the count returned.
		if (n < 0)
			throw new waflException("writeSocket");
		return n;
	}
	private native int writeSocket0(Socket s);

	/** writes the content of a NetApp file in an Outputstream
	 * @param s
	 * @return 
	 */
	public int writeStream(OutputStream s) throws waflException{
		int n = writeStream0(s);
		if (n < 0)
			throw new waflException("writeStream");
		return n;
	}
	private native int writeStream0(OutputStream s);


	/** writes the content of a NetApp file on a file pointed by a File object
	 * @param name of the NetApp file
	 * @param s
	 * @return 
	 */
	public static int writeFile(File name,OutputStream s) throws waflException{
		int n = writeFile0(name,s);
		if (n < 0)
			throw new waflException("writeFile");
		return n;
	}
	private static native int writeFile0(File name, OutputStream s);

	/**
	 * changes the file's owner to the specified uid and gid
	 * @param owner
	 * @param group
	 * @exception waflException
	 *
	 */
	public void chown(int owner,int group) throws waflException {
		int n = chown0(owner,group);
		if (n != 0)
			throw new waflException(n);
	}
	private native int chown0(int owner,int group);

	/**
	 * change the file permissions to perm
	 * @param perm
	 * @exception waflException
	 *
	 */
	public void chmod(int perm) throws waflException {
		int n = chmod0(perm);
		if (n != 0)
			throw new waflException(n);
	}
	private native int chmod0(int perm);

	/**
	 * make a hard link
	 * @param newname
	 * @exception waflException
	 *
	 */
	public void link(String newname) throws waflException {
		int n = link0(newname);
		if (n != 0)
			throw new waflException(n);
	}
	private native int link0(String newname);


	/**
	 * makes a symbolic link
	 * @param newname
	 * @exception waflException
	 *
	 */
	public void symlink(String newname) throws waflException {
		int n = symlink0(newname);
		if (n != 0)
			throw new waflException(n);
	}
	private native int symlink0(String newname);

	/**
	 *  Creates a special file.
	 * @param type
	 * @param mode
	 * @param uid
	 * @param gid
	 * @param dev
	 * @exception waflException
	 *
	 */
	public void mknod(int type, int mode, int uid, int gid, int dev) throws waflException {
		int n = mknod0(type, mode, uid, gid, dev);
		if (n != 0)
			throw new waflException(n);
	}
	private native int mknod0(int type, int mode, int uid, int gid, int dev);


	/** determines if the NetApp file is a special file */
	public boolean isSpecial() {
		// Every query calls stat again, so results are current but each call costs a native round
		// trip. If stat fails, the query answers false.
		try {
			stat(followLink);
		}
		catch (Exception e) {
			return false;
		}
		// Anything other than a regular file or a directory counts as special, including
		// WF_INVALID and the private types 8 to 11.
		return (type != WF_REG) && (type != WF_DIR);
	}

	/** determines if the file is a Block device */
	public boolean isBlockDev() {
		try {
			stat(followLink);
		}
		catch (Exception e) {
			return false;
		}
		return (type == WF_BLK);
	}

	/** determines if the file is a char device */
	public boolean isCharDev() {
		try {
			stat(followLink);
		}
		catch (Exception e) {
			return false;
		}
		return (type == WF_CHR);
	}

	/** determines if the NetApp file is a symbolic link
	 * @return 
	 */
	public boolean isSymlink() {
		// The stat never goes through the link, so type describes the link itself and not its
		// target.
		try {
			stat(false);
		}
		catch (Exception e) {
			return false;
		}
		return (type == WF_SYMLNK);
	}

	/** determines if the file is a socket */
	public boolean isSocket() {
		try {
			stat(followLink);
		}
		catch (Exception e) {
			return false;
		}
		return (type == WF_SOCKET);
	}

	/** determines if the file is a fifo file */
	public boolean isFifo() {
		try {
			stat(followLink);
		}
		catch (Exception e) {
			return false;
		}
		return (type == WF_FIFO);
	}

	/** get the type of the file */
	public int type() throws waflException {
		// Unlike the boolean tests, the typed getters let waflException propagate to the caller.
		stat(followLink);
		return type;
	}

	/** get the permissions of the file */
	public int perm() throws waflException {
		stat(followLink);
		return perm;
	}


	/** number of names the inode has */
	public int links() throws waflException {
		stat(followLink);
		return nlink;
	}

	/** get the user-id of the owner of the file */
	public int owner() throws waflException {
		stat(followLink);
		return uid;
	}

	/** get the group-id of the owner of the file */
	public int group() throws waflException {
		stat(followLink);
		return gid;
	}

	/** get the block size for the file */
	public int blocksize() throws waflException {
		stat(followLink);
		return blocksize;
	}

	/** get the number of blocks assigned to this inode */
	public int blocks() throws waflException {
		stat(followLink);
		return blocks;
	}

	/** get the file size in bytes */
	public long size() throws waflException {
		stat(followLink);
		return size;
	}

	/** get the file system id for the file */
	public int fsid() throws waflException {
		stat(followLink);
		return fsid;
	}

	/** get the file id for the file */
	public int fileid() throws waflException {
		stat(followLink);
		return fileid;
	}

	/** get the device id that this inode represents (special files only) */
	public int major_minor() throws waflException {
		stat(followLink);
		return (specdata1 << 8) | specdata2;
	}


	/**
	 * last accessed time
	 * @return 
	 */
	public long lastAccessed() {
		try {
			stat(followLink);
		}
		catch (Exception e) {
			// 0 is returned on a failed stat, which looks the same as a stored time of 0.
			return 0;
		}
		return atime;
	}

	/**
	 * last changed time
	 * @return 
	 */
	public long lastChanged() {
		try {
			stat(followLink);
		}
		catch (Exception e) {
			return 0;
		}
		return ctime;
	}

	/**
	 * created time
	 * @return 
	 */
	public long created() {
		try {
			  stat(followLink);
		  }
		  catch (Exception e) {
		return 0;
		  }
		   return crtime;
}

	private native String readlink0();

	/**
	 * reads the target of a symbolic link
	 * @return the link target, or null if the file is not a symbolic link
	 */
	public String readlink() {
		// Returns null when the file is not a symlink, and
		// also when stat fails.
		if (!isSymlink())
			return null;
		return readlink0();
	}

//-------------------------------------------------------------
// Additional WAFL/Samba attributes control
//=============================================================

	/** Change last modified (write) time of an open file.
	 * @param ctime
	 * @exception waflException
	 *
	 */
	public void  setModTime(long ctime) throws waflException {
		int n = setModTime0(ctime);
		if (n != 0)
			throw new waflException(n);
	}
	private native int setModTime0(long ctime);

	/** Change last access (read) time on an open file.
	 * @param ctime
	 * @exception waflException
	 *
	 */
	public void  setAccTime(long ctime) throws waflException {
		int n = setAccTime0(ctime);
		if (n != 0)
			throw new waflException(n);
	}
	private native int setAccTime0(long ctime);

	/** Change inode modify time on an open file.
	 * @param ctime
	 * @exception waflException
	 *
	 */
	public void  setInodeTime(long ctime) throws waflException {
		int n = setInodeTime0(ctime);
		if (n != 0)
			throw new waflException(n);
	}
	private native int setInodeTime0(long ctime);

	/** Change creation time and DOS directory timestamp of an open object.
	 * @param ctime
	 * @exception waflException
	 *
	 */
	public void  setCreateTime(long ctime) throws waflException {
		int n = setCreateTime0(ctime);
		if (n != 0)
			throw new waflException(n);
	}
	private native int setCreateTime0(long ctime);

	/**
	 *  Get DOS attributes of an open object.
	 * @return the flags in the upper 16 bits and the DOS permission bits
	 * @exception waflException
	 */
	public int  getDosAttributes() throws waflException {
		stat(followLink);
		// Flags go in the upper 16 bits and the DOS bits in the lower bits. Example: flags=1 and
		// perm=4096+493 give 65536|4096 = 69632. The UNIX mode bits 493 are masked out.
		return (flags << 16) | (perm & PERM_HIDDEN);
	}

	/**
	 *  Set DOS attributes of an open object.
	 * @param attribs
	 * @exception waflException
	 */
	public void  setDosAttributes(int attribs) throws waflException {
		// The value is passed to the native call unmasked, with no check against the layout that
		// getDosAttributes returns.
		int n = setDosBits0(attribs);
		if (n != 0)
			throw new waflException(n);
	}
	private native int setDosBits0(int attribs);

	/** Retrieve 8.3 name of an open object
	 */
	public String get8_3Name() {
		return get8_3Name0();
	}
	private native String get8_3Name0();

	/** Set 8.3 name of an open object
	 * @param name
	 * @exception waflException
	 *
	 */
	public void  set8_3Name(String name) throws waflException {
		int n = set8_3Name0(name);
		if (n != 0)
			throw new waflException(n);
	}
	private native int set8_3Name0(String name);


	/** Read an NT ACL.
	 *
	 */
	public byte[]  getACL() {
		return getACL0();
	}
	private native byte[] getACL0();

	/**
	 * Write this file's NT ACL.
	 * @param nt
	 * @exception waflException
	 *
	 */
	public void  setACL(byte[] nt) throws waflException {
		int n = setACL0(nt);
		if (n != 0)
			throw new waflException(n);
	}
	private native int setACL0(byte[] nt);


	/*----------------------------------------------------------------
	 * constructors
	 */

	/**
	 * Construcs aNetApp File with name pathname
	 * @param pathname the Name of the NetApp file
	 */
	public waflFile(String pathname) {
		super(pathname);
		init(pathname);
	}

	/**
	 * Construcs aNetApp File with name pathname
	 * @param pathname the Name of the NetApp file
	 * @param path_follow if true follow the symbolic links
	 */
	public waflFile(String pathname, boolean path_follow) {
		super(pathname);
		init(pathname);
		// This is set after init, so init always runs before the follow setting takes effect.
		followLink = path_follow;
	}

	/**
	 * Construcs aNetApp File with name pathname and parent
	 * @param parent the parent of the file
	 * @param pathname the Name of the NetApp file
	 */
	public waflFile(String parent, String pathname) {
		super(parent, pathname);
		// The combined path from File is what gets passed to init, not the two parts separately.
		init(getPath());
	}

	/**
	 * Construcs a NetApp File with parent as File
	 * @param parent file
	 * @param pathname the name of the NetApp file
	 */
	public waflFile(File parent, String pathname) {
		super(parent, pathname);
		init(getPath());
	}

	/**
	 * Construcs a waflFile with parent as waflFile
	 * @param parent
	 * @param name
	 */
	public waflFile(waflFile parent, String name) {
		super(parent, name);
		init(getPath());
		// Only this constructor records a parent; the others leave it null.
		this.parent = parent;
	}


}
