package netapp.io;

import java.io.IOException;

public class Volume {

	/**
	 * -1 is passed to the native create calls when no raid size is given.
	 */
	private final static int RAID_SIZE_DEFAULT = -1;

	String vol_name;

	// NATIVE DECLARATION

	private native int create0(int raid_size, String disks_names[]);
	private native int create1(int raid_size, int nb_disks, int parity);

	private native int add0(String disks_names[]);
	private native int add1(int nb_disks, int parity);
	private native int destroy0();
	private native String[] getsnaps0();
	private static native String[] list0();


	/** 
	 * Creates the volume with the mentioned disks 
	 * The volume has no snapshots
	 * @param disks_names the names of the disks to create the volume on
	 * @exception IOException
	 */
	public void create(String disks_names[]) throws IOException {
		// Every create and add variant treats a non-zero native result as failure and reports no
		// code.
		if (create0(RAID_SIZE_DEFAULT,disks_names)!=0)
			throw new IOException("Can't create volume");

	}

	/** 
	 * Creates the volume with the given size and the mentioned disks
	 * The volume has no snapshots
	 * @param raid_size the size of the raid
	 * @param disks_names the names of the disks
	 * @exception IOException
	 */
	public void create(int raid_size, String disks_names[]) throws IOException {
		if (create0(raid_size, disks_names)!=0)
			throw new IOException("Can't create volume");

	}

	/** 
	 * Creates the volume with the mentioned number of disks
	 * The volume has no snapshots
	 * @param total_disks the total number of disks required
	 * @param nb_parity the number of parity you want for this volume
	 * @exception IOException
	 */
	public void create(int total_disks, int nb_parity) throws IOException {
		// This delegates to create1 with the default raid size, so the two-int overload never sets
		// the raid size itself.
		if (create1(RAID_SIZE_DEFAULT,total_disks,nb_parity)!=0)
			throw new IOException("Can't create volume");

	}

	/** 
	 * Creates the volume with the mentioned raid size and number of disks
	 * The volume has no snapshots
	 * @param total_disks the total number of disks required
	 * @param nb_parity the number of parity you want for this volume
	 * @param raid_size the size of the raid
	 * @exception IOException
	 */
	public void create(int raid_size,int total_disks, int nb_parity) throws IOException {
		if (create1(raid_size,total_disks,nb_parity)!=0)
			throw new IOException("Can't create volume");

	}

	/**
	 * Status of the volume (not implemented, does nothing)
	 * @exception IOException
	 */
	public void status() throws IOException {
	}

	/**
	 * Adds mentioned disks
	 * @exception IOException
	 */
	public void add(String disks_name[]) throws IOException{
		if (add0(disks_name)!=0)
			throw new IOException("Can't add to volume");
	}

	/** 
	 * Adds the mentioned number of disks
	 * @param nb_disks the number of disks
	 * @param nb_parity the number of parity 
	 * @exception IOException
	 */
	public void
	add(int nb_disks, int nb_parity) throws IOException {
		if (add1(nb_disks,nb_parity)!=0)
			throw new IOException("Can't add to volume");

	}

	/**
	 * Deletes the volume
	 * @exception IOException
	 */

	public void
	destroy() throws IOException {
		if (destroy0()!=0)
			throw new IOException("Can't destroy volume");

	}

	/**
	 * Sets the volume offline (not implemented, does nothing)
	 * @exception IOException
	 */
	public void
	offline() throws IOException {
	}

	/**
	 * Sets the volume online (not implemented, does nothing)
	 * @exception IOException 
	 */
	public void online()throws IOException {
	}

	/**
	 * Raid size of the volume (not implemented, always returns 0)
	 * @param raid_size
	 * @return 0
	 * @exception IOException
	 */
	public int raidSize(int raid_size)throws IOException {
		return 0;
	}

	/**
	 * Set the minimum Readahead feature for the volume (not implemented)
	 * @return always false
	 */
	public boolean minReadAhead(boolean b) {
		return false;
	}

	/**
	 * Sets the snap features to the volume (not implemented)
	 * @return always false
	 */
	public boolean snapEnable(boolean b) {
		return false;
	}

	/**
	 * Indicates whether the snapshot directory <code>.snapshot</code> 
	 * is visible or not to the clients (not implemented)
	 *
	 * @return always false
	 */

	public boolean snapDirVisible(boolean b) {
		return false;
	}

	/**
	 * Add  the <code>/etc</code> directory to the volume (not implemented).
	 * @return always false
	 */
	public boolean root(boolean b) throws IOException {
		return false;
	}


	/**
	 * Returns the list of snapshots for the volume.
	 * @return the list of snapshots for the volume, or null if none could be read.
	 */
	public SnapShot[] getSnapShots() {
		String names[];
		// A null from the native listing is passed on as null, while an empty array gives an empty
		// SnapShot array. Callers must handle both cases.
		if ((names = getsnaps0()) == null)
			return null;
		SnapShot snapshots[] = new SnapShot[names.length];
		// Every SnapShot built here refers back to this same Volume instance, so they all use its
		// name when building paths.
		for (int i = 0; i < names.length; i++)
			snapshots[i] = new SnapShot(this,names[i]);
		return snapshots;
	}

	/**
	 * the name of  the volume
	 * @return the name of the volume
	 */
	public String name() {
		return vol_name;
	}

	/**
	 * Lists all the volumes on the Filer. The array returned has its size
	 * set to reflect the number of volumes.
	 * @return a Array String Containing all the volumes on the filer.
	 */
	public static String[] list() {
		// The array comes straight from the native call, with no copy and no null check.
		return list0();
	}

	/**
	 *Get the size of the RAID groups for this filesystem (not implemented)
	 *@return always 0
	 */
	public int getRaidSize() {
		return 0;
	}

	/**
	 * Set the size of the RAID groups for this filesystem (not implemented).
	 */
	public void setRaidSize(int raid)throws IOException{
	}

	/**
	 * Get the state of readahead  for this volume (not implemented)
	 * @return always false
	 */
	public boolean getReadAheadState(){
		return false;
	}

	/**
	 * Enables or disables NFS readahead for this volume (not implemented).
	 */
	public void setReadAhead(boolean b) throws IOException {
	}

	/**
	 * Construcs a Volume with name vol_name
	 * @param vol_name Name of the Volume
	 */
	public Volume(String vol_name) {
		this.vol_name=vol_name;
	}

	/**
	 * Construcs a Volume with name <code>//vol0</code> as def
	 */
	public Volume() {
		// "//vol0" is the name used when none is given. SnapShot paths are built on top of this
		// name.
		this("//vol0");
	}

}
