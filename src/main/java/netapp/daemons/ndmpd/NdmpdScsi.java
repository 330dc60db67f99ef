package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.device.Scsi;
import netapp.device.ScsiCcb;

/**
 * Wraps one SCSI device; device is null until open() succeeds and again after cleanup(), and the
 * address fields read -1 while it is null.
 */
class NdmpdScsi {
    private Scsi     device = null;
    private short    hostadapter = -1;
    private short    targetid = -1;
    private short    targetlun = -1;


    /*************************************************************************************************
    * opened
    * Determine if the device is opened
    *
    */
    protected boolean opened() {
        return device != null;
    }


    /*************************************************************************************************
    * open
    * Open the device using netapp.device.Scsi().
    * An "spt" name at positions 5..7 of the alias is opened as "mc".
    *
    * @param alias alias of device
    */
    protected boolean open(String alias) throws IOException {
        String      alias_spp = null;

        try {
            alias_spp = alias;
            // Aliases shorter than 8 characters make substring throw; the empty catch then leaves
            // alias_spp equal to alias, so such names are opened unchanged.
            if (alias.substring(5, 8).equals("spt"))
                alias_spp = alias.substring(0, 5) + "mc" + alias.substring(8);
        } catch (Exception e) {}

        device = new Scsi(alias_spp);
        // The device is opened under the rewritten name, but the alias attribute keeps the name
        // the caller passed, and probe() prints that one.
        device.setAttribute("alias", alias);

        // These casts assume the device reports ha, id and lun as Integer; a null or other type
        // throws after device is already set, leaving opened() true with the fields still -1.
        hostadapter = ((Integer) device.getAttribute("ha")).shortValue();
        targetid    = ((Integer) device.getAttribute("id")).shortValue();
        targetlun   = ((Integer) device.getAttribute("lun")).shortValue();

        return true;
    }


    /*************************************************************************************************
    * setTarget
    * Set the SCSI host adapter ID, target ID and target LUN; has no effect.
    *
    * @param hostAdapter the SCSI host adapter
    * @param targetId the SCSI target ID
    * @param targetLun the SCSI target LUN
    */
    protected void setTarget(short hostAdapter, short targetId, short targetLun) {
        if (device == null)
            return;
        
    }


    /*************************************************************************************************
    * execute
    * Execute the SCSI command block
    *
    * @param ccb SCSI Command Block
    */
    protected void execute(ScsiCcb ccb) throws IOException {
        if (device == null)
            throw new IOException("Scsi device not opened");
          
        // Commands go to the device through the execute attribute rather than a method call.
        device.setAttribute("execute", ccb);
    }


    /*************************************************************************************************
    * cleanup
    * Close the SCSI device
    *
    * @param force whether or not FORCE was given from parent object.
    */
    protected void cleanup(boolean force) {
        if (device == null)
            return;

        // Errors from close are dropped so that the fields below are always reset and the object
        // can be opened again.
        try { device.close(); }
        catch (Exception e) {}

        hostadapter = -1;
        targetid    = -1;
        targetlun   = -1;

        device = null;
    }


    /*************************************************************************************************
    * getHostAdapter
    * Return the device SCSI host adapter.
    *
    * @return SCSI host adapter ID
    */
    protected short getHostAdapter() {
        return hostadapter;
    }


    /*************************************************************************************************
    * getTargetId
    * Return the device SCSI target ID.
    *
    * @return SCSI target ID
    */
    protected short getTargetId() {
        return targetid;
    }


    /*************************************************************************************************
    * getTargetLun
    * Return the device SCSI target LUN.
    *
    * @return SCSI target LUN
    */
    protected short getTargetLun() {
        return targetlun;
    }

    
    /*************************************************************************************************
    * probe
    * Display device debug info
    *
    * @param verbose nothing is shown unless true
    */
    protected void probe(boolean verbose) {
        String  alias = null;
        
        
        if (!verbose)
            return;


        // device is not checked for null here, so on a closed object the lookup throws and "none"
        // is printed instead.
        try {
            alias = (String) device.getAttribute("alias");
            System.out.println("  spt.device_id:          "+alias);
        } catch (Exception e) {
            System.out.println("  spt.device_id:          none");
        }

        System.out.println("  spt.ha:                 "+hostadapter);
        System.out.println("  spt.scsi_id:            "+targetid);
        System.out.println("  spt.scsi_lun:           "+targetlun);
    }

}
