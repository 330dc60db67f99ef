package netapp.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A class to connect to a SCSI device. Use this class to perform SCSI operations
 * on a device. Input and output streams are not supported for this device.
 *
 * <b>Available Accessors</b>
 * <ul>
 *   <li>alias      : String set via setAttribute</li>
 *   <li>devicename : String physical device name</li>
 *   <li>handle     : int device handle</li>
 *   <li>ha         : int host adapter</li>
 *   <li>id         : int scsi id of device</li>
 *   <li>lun        : int scsi lun</li>
 *   <li>vendorname : String</li>
 *   <li>productname: String</li>
 * </ul>
 *
 *
 */
public
class Scsi extends Device {

    /**
     * These are the values returned by the native calls. The names follow the errno names, but the
     * codes are compared only as plain ints.
     */
    private static final int EBUSY   = 16;
    private static final int ENODEV  = 19;
    private static final int EACCES  = 13;

    public static final String MODEL = "MODEL";

    static String [] setAttrNames = {"execute", "alias"};
    static String [] getAttrNames = {"alias", "devicename",
				     "handle", "ha", "id", "lun",
				     "vendorname", "productname"};


    // aliases
    protected String device_name;
    protected String alias_name;

    // physical info
    protected String vendor_name;
    protected String product_name;

    private int handle = 0;
    private int ha     = 0;
    private int id     = 0;
    private int lun    = 0;

    private Object deviceMutex = new Object();
    private boolean opened = false;



    /**
     * Returns a list of attributes that may be set for this device.
     * <br>
     * <b>setAttrNames:</b>
     * <ul>
     * <li> "execute"
     * <li> "alias"
     * </ul>
     *
     * @return  A list of attributes that may be set
     */
    public String [] setAttributeNames() {
	return setAttrNames;
    }

    /**
     * Returns a list of attributes that may be read for this device.
     * <br>
     * <b>getAttrNames:</b>
     * <ul>
     * <li>"alias"
     * <li>"devicename"
     * <li>"handle"
     * <li>"ha"
     * <li>"id"
     * <li>"lun"
     * <li>"vendorname"
     * <li>"productname"
     * </ul>.
     * @return  A list of attributes read
     */
    public String [] getAttributeNames() {
	return getAttrNames;
    }


    /**
     * Disconnect from scsi target.
     *
     * @exception IOException If there is a device error
     */
    public void close() throws IOException {
	// Closing twice does nothing; opened is set only after a successful open.
	if (opened == false) {
	    return;
	}

	// The lock serializes native close calls. A non-zero result leaves opened true, so the close
	// can be tried again.
	if (deviceMutex != null) {
	    synchronized (deviceMutex) {
		switch(scsiClose0()) {
		case 0:
		    opened = false;
		    break;
		default:
		    throw new IOException("Scsi device unknown error");
		}
	    }
	}
    }


    /**
     * This function is not supported.  An IOException is thrown each
     * time because it is unsupported.
     *
     * @exception IOException not supported.
     */
    public InputStream getInputStream() throws IOException {
	throw new IOException("No input stream for the scsi device");
    }


    /**
     * This function is not supported.  An IOException is thrown each
     * time because it is unsupported.
     *
     * @exception IOException not supported.
     */
    public OutputStream getOutputStream() throws IOException {
	throw new IOException("No output stream for the scsi device");
    }


    /**
     * Set one of the adjustable attributes.
     * Here is a list setable variables, their types and their
     * purpose:
     * <ul>
     * <li> execute
     * <ul>
     *   <li> type Object type
     *   <li> That object contains a ScsiCcb
     * </ul>
     * <li> alias
     * <ul>
     *   <li> type String
     *   <li> Set the device alias name
     * </ul>
     * </ul>
     */
    public void setAttribute (String field, Object value) throws IOException {
	if (field.equals("execute")) {
	    if (value instanceof ScsiCcb) {
		// The ScsiCcb runs without deviceMutex being held.
		switch(scsiExecute0((ScsiCcb)value)) {
		case EACCES:
		    throw new DeviceNotOpenedException("Scsi device not opened");
		case ENODEV:
		    throw new DeviceNotFoundException("Scsi device not found");
		case 0:
		    break;
		default:
		    throw new IOException("Scsi device unknown error");
		}
	    }
	    else {
		throw new IOException("value not of type ScsiCcb");
	    }
	}
	else if (field.equals("alias")) {
	    // A value that is not a String throws ClassCastException here, not IOException.
	    alias_name = (String)value;
	}
	else {
	    throw new IOException("Not implemented " + field);
	}
    }


    /**
     * Get one of the read attributes.
     * Here is a list of gettable variables, their types and their
     * purpose:
     * <ul>
     * <li> alias
     * <ul>
     *   <li> type String
     *   <li> The current alias for this device
     * </ul>
     * <li> devicename
     * <ul>
     *   <li> type String
     *   <li> The name of the physical location of the device
     * </ul>
     * <li> handle
     * <ul>
     *   <li> type Integer
     *   <li> The device handle
     * </ul>
     * <li> ha
     * <ul>
     *   <li> type Integer
     *   <li> The scsi host adapter number
     * </ul>
     * <li> id
     * <ul>
     *   <li> type Integer
     *   <li> The scsi id
     * </ul>
     * <li> lun
     * <ul>
     *   <li> type Integer
     *   <li> The scsi lun
     * </ul>
     * <li> vendorname
     * <ul>
     *   <li> type String
     *   <li> The vendor name
     * </ul>
     * <li> productname
     * <ul>
     *   <li> type String
     *   <li> The product name
     * </ul>
     * </ul>
     */
   public Object getAttribute(String field) throws IOException {
	// Field names are case sensitive. A null field throws NullPointerException.
	if (field.equals("alias")) {
	    return alias_name;
	}

	if (field.equals("devicename")) {
	    return device_name;
	}

	if (field.equals("handle")) {
	    // The numeric fields keep the values the native physical-info call set at open; they are 0
	    // if it did not set them.
	    return new Integer(handle);
	}

	if (field.equals("ha")) {
	    return new Integer(ha);
	}

	if (field.equals("id")) {
	    return new Integer(id);
	}

	if (field.equals("lun")) {
	    return new Integer(lun);
	}

	if (field.equals("vendorname")) {
	    return vendor_name;
	}

	if (field.equals("productname")){
	    return product_name;
	}

	throw new IOException("Not implemented " + field);
    }

    /**
     * Get vendor and product name as the MODEL property,
     * or null when this operation is not supported.
     */
    public static Properties getInfo(String device) {
	 Properties attrib = new Properties();
	 // A null array means the query is not supported. Otherwise at least two entries are expected.
	 String models[] = scsiGetInfo0(device);
	 if(models == null)
	 	return null;
	 // The value is vendor and product joined by a space.
	 attrib.put(MODEL, models[0] + " " + models[1]);
	 return attrib; 
    }

	/*
	  Function definitions
	*/

    private native int scsiOpen0();
    private native int scsiClose0();
    private native int scsiExecute0(ScsiCcb ccb);
    private native void scsiGetPhysInfo0();
    private static native String [] scsiGetInfo0(String device);
  


    /**
     * Any close error is swallowed, because finalization must not throw.
     */
    protected void finalize ()
    {
	try {
	    close();
	} catch (Exception e) {}
    }


    /**
     * Opens a connection to the scsi target.
     *
     * @param device_name Name of the scsi device
     *
     * @exception DeviceBusyException If device is busy
     * @exception DeviceNotFoundException If the device does not exist
     * @exception IOException If there is a device error
     */
    public Scsi(String device_name) throws IOException {
	this.device_name = device_name;
    	this.alias_name = null;
	
	// The name is stored before the null check; scsiOpen0 takes no arguments and works from the
	// instance fields.
	if (this.device_name == null) 
	{
	    throw new IOException("Scsi device requires a name");
	}

	switch(scsiOpen0()) {
	case 0:
	    // opened is set before the physical info is read, so the close logic can release the
	    // device even if a later step fails.
	    opened = true;
	    scsiGetPhysInfo0();
	    break;
	case EBUSY:
	{
	    throw new DeviceBusyException("Scsi device busy");
	}
	// ENODEV and any other code both end up as DeviceNotFoundException; only EBUSY gets its own
	// exception.
	case ENODEV:
	{
	    throw new DeviceNotFoundException("Scsi device not found");
	}
	default:
	    throw new DeviceNotFoundException("Scsi device not found");
	}
    }
}
