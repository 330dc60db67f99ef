package netapp.io;

import java.io.File;
import java.io.IOException;

/** 
 * This class represents a NetApp snapshot 
 *
 * This class allows you to create/delete or rename a snapshot.
 */

public class SnapShot {
	
	/** the name of the snapshot */
	String snapname;

	/** the Volume to which belongs the snapshot */
	Volume	vol;
	
	// Native implementation
	private native int create0();
	private native int delete0();
	private native int rename0(String name);
	private native int reserve0(int p);
	
	/** Field to access to the inode file */
	private final String inofile="inofile";
	
	/** Field to access to the block map file */
	private final String bmapfile="blkmap";
	
	/**
	 * Createa snapshot
	 * @exception IOException
	 *
	 */
	public void create() throws IOException {
		// The native call returns 0 on success, and any other value is reported as a failure.
		if (create0()!=0)
			throw new IOException("Can't create snapshot "+snapname);
	}

	/**
	 * Deletes the sapshot
	 * @exception IOException
	 */

	public void delete() throws IOException {
		if (delete0()!=0)
			throw new IOException("Can't delete snapshot "+snapname);
	}

	/** 
	 * Reserves percent of percent volume to put the snapshot 
	 * @param p percent to reserve (in [0,100])
	 * @return the value returned by the native reservation
	 * @exception IOException
	 */
	public int reserve(int p) throws IOException {
		int r;
		// The range is checked here, so the native call only ever sees 0 to 100 inclusive.
		if (p<0 || p>100) throw new IOException("Illegal percent: "+p);
		else
			if  ((r=reserve0(p))==-1)
				throw new IOException("Can't reserve "+p);
		return r;		
	}
		
	/** 
	 * Rename the snapshot
	 * @param name new name for the snapshot
	 * @exception IOException if can't rename
	 */
	public void rename(String name) throws IOException {
		if (rename0(name)!=0)
			throw new IOException("Can't rename snapshot "+name);
	}

	/**
	 * Returns the inode File
	 * This can be very large.
	 */
	public synchronized File getInodeFile() throws IOException {
		// The previous visibility is saved so it can be put back once the path has been built. The
		// path is only a name: no file is opened while the directory is visible.
		boolean old=vol.snapDirVisible(true);
		// Example: volume "//vol0" with snapshot "s1" gives "//vol0/.snapshot/s1/inofile".
		File r=new File(vol.name()+"/.snapshot/"+snapname+"/"+inofile);
		vol.snapDirVisible(old);
		return r;
	}
	
	public synchronized File getBlkMap() {
		// This uses the same save, build and restore sequence as getInodeFile, but ends in the
		// block map file name.
		boolean old=vol.snapDirVisible(true);
		File r=new File(vol.name()+"/.snapshot/"+snapname+"/"+bmapfile);
		vol.snapDirVisible(old);
		return r;
	}
	/**
	 * 
	 * @return the name of the snapshot
	 */
	public String name() {
		return snapname;
	}
	
	/**
	 *  Returns  the volume to which belongs the snapshot
	 * @return the volume to which belongs the snapshot
	 */
	public Volume volume() {
		return vol;
	}
	
	/**
	 * 
	 * @param v the volume to which belongs it
	 * @param name the name of the snapshot
	 */
	SnapShot(Volume v,String name) {
		vol=v;
		snapname=name;
	}
}
