package netapp.device;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A class to connect to a Tape device. Use this class to perform tape operations
 * on a device. Use <code>java.io.OutputStream</code> to write to this device and
 * <code>java.io.InputStream</code> to read from this device.
 *
 * <b>Available Accessors</b>
 * <ul>
 *   <li>drive_name     : name of the drive</li>
 *   <li>density        : current density format</li>
 *   <li>residual       : residual of the last operation</li>
 *   <li>file_no        : current file number</li>
 *   <li>block_no       : current block number</li>
 *   <li>write_protected: true if the tape is write protected</li>
 *   <li>online         : true if the tape is online</li>
 *   <li>rewind         : true if the tape rewinds on close</li>
 *   <li>unload         : true if the tape unloads on close</li>
 *   <li>media_error    : media error count</li>
 *   <li>eom            : true when at end of media</li>
 * </ul>
 *
 */
public
class Tape extends Device {

  // operation codes passed to tapeIoctl0
  private static final int TAPE_WEOF      = 0;
  private static final int TAPE_FSF       = 1;
  private static final int TAPE_BSF       = 2;
  private static final int TAPE_FSR       = 3;
  private static final int TAPE_BSR       = 4;
  private static final int TAPE_REWIND    = 5;
  private static final int TAPE_OFFLINE   = 6;
  private static final int TAPE_ERASE     = 7;
  private static final int TAPE_EOM       = 10;

  // open flags

  /**
   * Open the tape for reading only.
   */
  public static final int TAPE_READ_ONLY  = 0x0001; // open for read only
  /**
   * Open flag passed to the device driver.
   */
  public static final int TAPE_O_NDELAY   = 0x0002;

  /**
   * Property key for the vendor/product name.
   * <br>
   * <code>MODEL</code>
   */
  public static final String MODEL   = "MODEL";

  /**
   * Property key for the available densities.
   * <br>
   * <code>DENSITY</code>
   */
  public static final String DENSITY = "DENSITY";


  /* Device access variables */

  protected FileDescriptor fd;

  protected String tape_name;

  /* Capability variables */

  protected String  drive_name;
  protected String  format;

  protected int     fileno;
  protected int     blockno;
  protected int     resid;

  protected boolean online;
  protected boolean write_protected;
  protected boolean read_only;
  protected boolean auto_unload;
  protected boolean rewind;
  protected int     media_error;
  protected boolean eom;

  /* lock */

  private Object tapeMutex = new Object();

  /**
   * Returns the shared static arrays, which callers can modify.
   */
  static String [] setAttrNames = {"eof", "fsf", "bsf", "fsr", "bsr", "eom",
				   "rewind", "offline", "erase", "execute"};
  static String [] getAttrNames = {"drive_name", "density", "residual",
				   "file_no", "block_no", "write_protected",
				   "online", "rewind", "unload", "media_error",
				   "eom"};

  /* Support methods */


    /**
     * Returns a list of attributes that may be set for this device.
     * <br>
     * <b>setAttrNames:</b>
     * <ul>
     * <li>"eof"
     * <li>"fsf"
     * <li>"bsf"
     * <li>"fsr"
     * <li>"bsr"
     * <li>"eom"
     * <li>"rewind"
     * <li>"offline"
     * <li>"erase"
     * <li>"execute"
     * </ul>.
     * @return  A list of attributes that may be set
     */
    public String [] setAttributeNames() {
	return setAttrNames;
    }

    /**
     * Returns a list of attributes that may be read for this device.
     * <b>getAttrNames:</b>
     * <ul>
     * <li>"drive_name"
     * <li>"density"
     * <li>"residual"
     * <li>"file_no"
     * <li>"block_no"
     * <li>"write_protected"
     * <li>"online"
     * <li>"rewind"
     * <li>"unload"
     * <li>"media_error"
     * <li>"eom"
     * </ul>.
     * @return  A list of attributes read
     */
    public String [] getAttributeNames() {
	return getAttrNames;
    }

    /**
     * Closes the tape device.
     *
     *
     * @exception IOException If there is a device error
     */
    public void close() throws IOException  {
	// fd is cleared under the lock, so streams made after close cannot get a live descriptor.
	// Close is not guarded and may run more than once, for example from finalize as well.
	synchronized (tapeMutex) {
	    // close down via native method
	    tapeClose0();
	    
	    fd = null;
	}
    }


  /* I/O methods */

    /**
     * Obtain the tape reading stream.
     *
     * @return Input stream
     *
     * @exception IOException If there is a tape or device error
     */
    public InputStream getInputStream() throws IOException {
      return new TapeInputStream(this);
    }

    /**
     * Obtain the tape writing stream.
     *
     * @return Output stream
     *
     * @exception IOException If there is a tape or device error
     */
    public OutputStream getOutputStream() throws IOException {
      // read_only is set in the constructor from TAPE_READ_ONLY and is not changed afterwards.
      if (read_only)
	{
	  // can't write to a read only tape drive
	  throw new IOException("Opened tape read only");
	}
      else
	return new TapeOutputStream(this);
    }

     /**
     * Set one of the adjustable attributes.
     * Here is a list setable variables, their types and their
     * purpose:
     * <ul>
     * <li> eof
     * <ul>
     *   <li> type Integer
     *   <li> Write n tape marks
     * </ul>
     * <li> fsf
     * <ul>
     *   <li> type Integer
     *   <li> Forward space files
     * </ul>
     * <li> bsf
     * <ul>
     *   <li> type Integer
     *   <li> Rewind n tapemarks
     * </ul>
     * <li> bsr
     * <ul>
     *   <li> type Integer
     *   <li> Rewind n records
     * </ul>
     * <li> fsr
     * <ul>
     *   <li> type Integer
     *   <li> Forward space n records
     * </ul>
     * <li> eom
     * <ul>
     *   <li> type Void
     *   <li> Wind to end of tape
     * </ul>
     * <li> rewind
     * <ul>
     *   <li> type Void
     *   <li> Rewind
     * </ul>
     * <li> offline
     * <ul>
     *   <li> type Void
     *   <li> Take offline
     * </ul>
     * <li> erase
     * <ul>
     *   <li> type Void
     *   <li> Erase tape
     * </ul>
     * <li> execute
     * <ul>
     *   <li> type ScsiCcb
     *   <li> Execute a cdb
     * </ul>
     * </ul>
     */
  public void setAttribute(String field, Object value) throws IOException {
      
      // A null field is silently ignored, while an unknown name throws.
      if (field == null)
      	return;
      
      if (field.equals("eof")) {
	if (value == null)
	  throw new IOException("Need argument to write end-of-files");
	
	// A value that is not an Integer throws ClassCastException. The count goes to the driver
	// without a check on its range.
	tapeIoctl0(TAPE_WEOF,((Integer)value).intValue());
      }
      else if (field.equals("fsf")) {
	if (value == null)
	  throw new IOException("Need argument to fast forward files");
	
	tapeIoctl0(TAPE_FSF,((Integer)value).intValue());
      }
      else if (field.equals("bsf")) {
	if (value == null)
	  throw new IOException("Need argument to rewind files");
	
	tapeIoctl0(TAPE_BSF,((Integer)value).intValue());
      }
      else if (field.equals("fsr")) {
	if (value == null)
	  throw new IOException("Need argument to fast forward records");
	
	tapeIoctl0(TAPE_FSR,((Integer)value).intValue());
      }
      else if (field.equals("bsr")) {
	if (value == null)
	  throw new IOException("Need argument to rewind records");
	
	tapeIoctl0(TAPE_BSR,((Integer)value).intValue());
      }
      else if (field.equals("eom")) {
	// Positioning operations must get a null value, and the driver receives 0 as the count.
	if (value != null)
	  throw new IOException("No argument for forwarding to end of tape");
	
	tapeIoctl0(TAPE_EOM,0);
      }
      else if (field.equals("rewind")) {
	if (value != null)
	  throw new IOException("No argument for rewinding tape");
	
	tapeIoctl0(TAPE_REWIND,0);
      }
      else if (field.equals("offline")) {
	if (value != null)
	  throw new IOException("No argument for offlining tape");
	
	tapeIoctl0(TAPE_OFFLINE,0);
      }
      else if (field.equals("erase")) {
	if (value != null)
	  throw new IOException("No argument for erasing tape");
	
	tapeIoctl0(TAPE_ERASE,0);
      }
      else if (field.equals("execute")) {
	    if (value instanceof ScsiCcb) {
		// Any non-zero status from native code becomes a generic IOException.
		if (tapeExecute0((ScsiCcb)value) != 0) {
		    throw new IOException("error executing cdb");
		}
	    }
	    else {
		throw new IOException("value not of type ScsiCcb");
	    } 
      }
      else
	throw new IOException("Not implemented " + field);
    }

    /**
     * Get one of the read attributes.
     * Here is a list of gettable variables, their types and their
     * purpose:
     * <ul>
     * <li> drive_name
     * <ul>
     *   <li> type String
     *   <li> The name of the drive
     * </ul>
     * <li> density
     * <ul>
     *   <li> type String
     *   <li> The current density format
     * </ul>
     * <li> eom
     * <ul>
     *   <li> type Boolean
     *   <li> True when at end of media
     * </ul>
     * <li> online
     * <ul>
     *   <li> type Boolean
     *   <li> True if tape is online
     * </ul>
     * <li> residual
     * <ul>
     *   <li> type Integer
     *   <li> Returned residual on last read
     * </ul>
     * <li> file_no
     * <ul>
     *   <li> type Integer
     *   <li> The current file number
     * </ul>
     * <li> block_no
     * <ul>
     *   <li> type Integer
     *   <li> The current block number
     * </ul>
     * <li> write_protected
     * <ul>
     *   <li> type Boolean
     *   <li> True if tape is write protected
     * </ul>
     * <li> rewind
     * <ul>
     *   <li> type Boolean
     *   <li> True if tape rewinds on close
     * </ul>
     * <li> unload
     * <ul>
     *   <li> type Boolean
     *   <li> True if tape unloads on close
     * </ul>
     * <li> media_error
     * <ul>
     *   <li> type Integer
     *   <li> The media erorr count
     * </ul>
     * </ul>
     */
   public Object getAttribute(String field) throws IOException {
      // Each call refreshes the fields from the driver with a stat before reading them. A null
      // field throws NullPointerException.
      if (field.equals("drive_name")) {
	  stat();
	  return drive_name;
      }
      
      if (field.equals("density")) {
	stat();
	return format;
      }
      
      if (field.equals("residual")) {
	stat();
	return new Integer(resid);
      }
      
      if (field.equals("file_no")) {
	stat();
	return new Integer(fileno);
      }
      
      if (field.equals("block_no")) {
	stat();
	return new Integer(blockno);
      }
      
      if (field.equals("write_protected")) {
	stat();
	return new Boolean(write_protected);
      }
   
      // online is returned without a fresh stat, so it holds the value from the last stat made by
      // another attribute or at open.
      if (field.equals("online")) {
	return new Boolean(online);
      }
      
      if (field.equals("rewind")) {
	stat();
	return new Boolean(rewind);
      }
      
      if (field.equals("unload")) {
	stat();
	return new Boolean(auto_unload);
      }
      
      if (field.equals("media_error")) {
	stat();
	return new Integer(media_error);
      }
      
      if (field.equals("eom")) {
	stat();
	return new Boolean(eom);
      }

      throw new IOException("Not implemented " + field);
    }

    /**
     * Returns Properties about the device.
     * <ul>
     * <li> MODEL/DENSITY
     * <ul>
     *   <li> Strings describing the model and
     *		the available densities
     *   <li> When this operation is not supported null is returned
     * </ul>
     * </ul>
     */
   public static Properties getInfo(String dname) {
		
	// A null array means not supported. Entry 0 is the model and entry 1 is the densities.
	String models[] = tapeGetInfo0(dname);
	if(models == null)
		return null;
	Properties attrib = new Properties();
	attrib.put(MODEL, models[0]);
	attrib.put(DENSITY, models[1]);
	return attrib; 
   }

    /*
      Function definitions
    */

    private native void tapeOpen0(int flags);
    private native void tapeClose0();
    private native void tapeIoctl0(int op, int count);
    private native void tapeStat0();
    private native int  tapeExecute0(ScsiCcb ccb);
    private static native String [] tapeGetInfo0(String dname);

    protected FileDescriptor getFileDescriptor() {
      return fd;
    }

    /**
     * Finalization closes the device, and a close error can propagate out of finalize.
     */
    protected void finalize () throws IOException
    {
	close();
    }

    private void stat() throws IOException {
	tapeStat0();
    }


  /**
   * Opens a connection to the tape device.
   *
   * @param tape_name name of the tape device
   * @param flags open flags such as TAPE_READ_ONLY
   *
   * @exception IOException If there is a device error or a writable
   *            open of a write protected tape
   */
  public Tape(String tape_name, int flags) throws IOException {
    this.tape_name = tape_name;

    // The descriptor must exist before tapeOpen0, which fills it in. Streams share it through
    // getFileDescriptor.
    fd = new FileDescriptor();
    // call native open
    tapeOpen0(flags);
    try {
      // An open that succeeds but whose first stat fails is closed, so the device is not left
      // open.
      stat();
    } catch (IOException e) {
      close();
      throw e;
    }
        
    if ((flags & TAPE_READ_ONLY) != 0)  read_only = true;
    else  read_only = false;
    // write_protected comes from the stat above, which is why the check must follow it; a writable
    // open of a protected tape is refused and closed.
    if (!read_only && write_protected) {
      close();
      throw new IOException("Write protected tape");
    }
  }
}
