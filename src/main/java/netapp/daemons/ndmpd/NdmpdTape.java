/*
 * Wraps a tape device for the NDMP mover: open creates the device and its streams, and
 * setMoveletStreams passes those streams, or nulls, to the mover at construction, open and
 * cleanup. The status getters read device attributes and fall back to 0 or false when the device
 * is closed or an attribute read fails. seek converts byte offsets into record counts and issues
 * forward or backward space-record commands in chunks, correcting the result by the residual when
 * a move stops short. cleanup acts only when forced, and finalize forces it.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import netapp.device.ScsiCcb;
import netapp.device.Tape;

class NdmpdTape {

	private Tape         device = null;
	private InputStream  tapeinput = null;
	private OutputStream tapeoutput = null;

	private String          devicename = "";
	private int          tapeMode;
	private NdmpdMover   ndmpdMover;

	/**
	 * Set by cleanup and cleared by open, so a second forced cleanup does nothing until the device
	 * is reopened.
	 */
	private boolean cleaned;

	/**
	 * Forces a cleanup so the streams get closed when the object is collected, unless cleanup has
	 * already run.
	 */
	protected void finalize() {
		cleanup( true );
	}

	protected boolean opened() {
		return device != null;
	}
	// flags bit 1 -> read only (no output stream); set for tape mode 0
	// flags bit 2 -> set for tape mode Integer.MAX_VALUE, which is then treated as mode 1
	protected void open(String devicename, int _tapeMode) throws IOException{
		int flags = 0;

		// When a device is already open, the existing device is kept and the new name and mode are
		// ignored.
		if (device != null) {
			return;
		}
		if (_tapeMode == 0) {
			flags |= 1;
		}
		if (_tapeMode == Integer.MAX_VALUE){
			flags |= 2;
			_tapeMode = 1;
		}

		// The name "null" opens no real device. Output goes to an NdmpdNullOutputStream, the input
		// stream is left unchanged, and device stays null. As a result, opened() returns false,
		// the getters return their defaults, and cleanup returns early.
		if (devicename.equals("null"))
		{
			// For debugging purposes:
			this.devicename  = devicename;
			tapeoutput = new NdmpdNullOutputStream();
			setMoveletStreams();
			tapeMode  = _tapeMode;	// 0 = Read only, 1 = Read/Write
			cleaned = false;
			return;
		}

		device = new Tape(devicename, flags);
		this.devicename  = devicename;
		tapeinput  = device.getInputStream();
		// In read-only mode (flag bit 1) there is no output stream, so the mover receives a null
		// output.
		if( (flags & 1) == 0)
			tapeoutput = device.getOutputStream();
		else
			tapeoutput = null;
		setMoveletStreams();
		tapeMode  = _tapeMode;	// 0 = Read only, 1 = Read/Write
		cleaned = false;
	}

	protected InputStream getInputStream() {
		return tapeinput;
	}
	protected OutputStream getOutputStream() {
		return tapeoutput;
	}

	/**
	 * Builds the NDMP tape-state bits from device attributes. For example, rewind false plus
	 * media_error 2 gives NOREWIND|ERROR. An IOException on any read discards bits already set and
	 * returns 0.
	 */
	protected int getFlags() {
		int    f = 0;

		if (device == null)
			return 0;


		try {
			if (!(Boolean) device.getAttribute("rewind"))
				f |= NdmpCons.NDMP_TAPE_STATE_NOREWIND;
			if ((Boolean) device.getAttribute("write_protected"))
				f |= NdmpCons.NDMP_TAPE_STATE_WR_PROT;
			if ((Boolean) device.getAttribute("unload"))
				f |= NdmpCons.NDMP_TAPE_STATE_UNLOAD;
			if ((Integer) device.getAttribute("media_error") > 0)
				f |= NdmpCons.NDMP_TAPE_STATE_ERROR;
		} catch (IOException e) {
			return 0;
		}

		return f;
	}

	/**
	 * As with the block-number and residual getters, 0 means either a closed device or a failed
	 * attribute read.
	 */
	protected int getFileno() {
		if (device == null)
			return 0;

		try {
			return (Integer) device.getAttribute("file_no");
		} catch (IOException e) {
			return 0;
		}
	}

	protected int getBlockno() {
		if (device == null)
			return 0;

		try {
			return (Integer) device.getAttribute("block_no");
		} catch (IOException e) {
			return 0;
		}
	}

	protected int getResidual() {
		if (device == null)
			return 0;

		try {
			return (Integer) device.getAttribute("residual");
		} catch (IOException e) {
			return 0;
		}
	}

	protected boolean getEomStatus() {
		if (device == null)
			return false;

		try {
			return (Boolean) device.getAttribute("eom");
		} catch (IOException e) {			return false;
		}
	}

	/**
	 * Each stream is passed together with this tape object, or null for both stream and owner when
	 * the stream is absent. This keeps the mover from holding a stream after cleanup.
	 */
	protected void setMoveletStreams(){
		if (tapeinput != null)
			ndmpdMover.setMoveletInputStream(tapeinput, this);
		else
			ndmpdMover.setMoveletInputStream(null, null);
		if (tapeoutput != null)
			ndmpdMover.setMoveletOutputStream(tapeoutput, this);
		else
			ndmpdMover.setMoveletOutputStream(null, null);
	}

	protected void setMover(NdmpdMover m){
		ndmpdMover = m;
	}

	/**
	 * Works in whole records. A partial start block is rounded up and the target block rounded
	 * down. For example, start 1000, offset 5000, record size 512 gives startblock 2 and
	 * desiredblock 9, so it issues fsr 7 and returns 9*512 = 4608.
	 */
	protected long seek(long start_offset, long offset, int record_size) {
		long start = start_offset;
		long desired_offset = offset;
		String cmd = null;
		long startblock = 0;
		long desiredblock = 0;
		int residual = 0;
		long distance = 0;
		int intMax = Integer.MAX_VALUE;
		long loopsize = 0;
		long loopmod = 0;
		long loop = 0;
		int loopdistance = 0;

		// A record size of 0 would divide by zero, so that case and a closed device both return
		// the start offset unchanged.
		if ((device == null) || (record_size == 0))
			return start_offset;

		if (start == desired_offset)
			return start_offset;

		if ((start % record_size) != 0)
			startblock = start/record_size + 1;
		else
			startblock = start/record_size;

		desiredblock = desired_offset/record_size;

		if (startblock > desiredblock) {
			cmd = "bsr";
		} else{
			cmd = "fsr";
		}

		distance = desiredblock - startblock;
		if(distance < 0){
			distance = distance * (-1);
		}

		// move in steps of at most Integer.MAX_VALUE records
		loopsize = distance/intMax;
		loopmod = distance % intMax;
		loop = loopsize;
		// Issues loopsize commands of Integer.MAX_VALUE records, then one final command of loopmod
		// records. When loopmod is 0, that last command moves 0 records.
		while(true){
			loopdistance = intMax;
			if(loop == 0){
				loopdistance = (int) loopmod;
			} 
			try {
				device.setAttribute(cmd, new Integer(loopdistance));
			} catch (IOException e) {
				// After a failed move, the residual is the number of records not traversed. The
				// target block is pulled back toward the start by that amount; for example, fsr 7
				// with residual 3 returns block 6, i.e. 3072 bytes.
				try {
					residual = (Integer) device.getAttribute("residual");
					if (residual < 0){
						distance = - (long) residual;      // negated, since it is a negative value
					} else {
						distance = (long) residual;
					}

					if (cmd.equals("fsr")){
						desiredblock	= desiredblock - distance;
					}else{
						desiredblock	= desiredblock + distance;
					}
					break;
				} catch (IOException e1) {
					// If the residual cannot be read either, the start offset is returned as is.
					return start_offset;
				}
			}
			if(loop == 0){
				break;
			}
			loop--;
		}

		return desiredblock * (long) record_size;
	}

	/*************************************************************************************************
	 * mtio
	 * Apply an mtio command to the tape device and return its residual count.
	 *
	 */
	protected Object mtio(String cmd, Object obj) throws IOException{
		// Requires an open device; unlike execute, this method does not check for one.
		device.setAttribute(cmd, obj);
		return device.getAttribute("residual");
	}

	/*************************************************************************************************
	 * execute
	 * Execute the SCSI command block on the tape device.
   *
   * @param ccb SCSI command block
   *
	 */
	protected void execute(ScsiCcb ccb) throws IOException {
		if (!opened())
			throw new IOException("Tape device not opened");
		device.setAttribute("execute", ccb);
	}


	/*************************************************************************************************
	 * cleanup
	 * close the tape streams and release the device
	 *
	 * @param force  nothing is done unless true
	 */
	protected void cleanup( boolean force ) {
		if( !force )
			return;			// Do not close the device! - continue

		if (cleaned)
			return;

		if (device == null)
			return;
		try {
			if (tapeinput != null)
				tapeinput.close();
		} catch (Exception e) {
		} finally {
			tapeinput = null;
		}
		try {
			if (tapeoutput != null)
				tapeoutput.close();
		} catch (Exception e) {
		} finally {
			tapeoutput = null;
		}

		// Fields are cleared before setMoveletStreams so the mover receives nulls for both
		// streams.
		device = null;
		devicename = "";
		setMoveletStreams();
		cleaned = true;
	}

	/*************************************************************************************************
	 * probe
	 * Show tape debug info
	 *
	 * @param verbose  whether to show the detailed form
	 */
	protected void probe( boolean verbose ){
		if( !verbose ) {
			System.out.println("  tape device:    "+(device==null ? "not open" : devicename ) );
			return;
		}
		System.out.println("  tape.device:            "+(device==null ? "not open" : devicename       ) );
		System.out.println("  tape.mode:              "+(device==null ? "Read only" : (tapeMode==0 ? "Read only" : (tapeMode==1 ? "Read/Write" : "")) ) );
	}
	// create a tape device driver
	protected NdmpdTape(NdmpdMover mover){
		// No streams exist yet, so the mover receives null for both at construction.
		ndmpdMover = mover;
		setMoveletStreams();
		cleaned = false;
	}
}
