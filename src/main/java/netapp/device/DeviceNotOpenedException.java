package netapp.device;

import java.io.IOException;

/**
 * The device has not been opened.
 */
public
class DeviceNotOpenedException extends IOException {
    /**
     * An IOException, so handlers of IOException also receive it.
     */
    public DeviceNotOpenedException(String msg) {
	super(msg);
    }
}
