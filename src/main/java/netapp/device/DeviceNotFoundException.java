package netapp.device;

import java.io.IOException;

/**
 * The device is not there.
 */
public
class DeviceNotFoundException extends IOException {
    /**
     * An IOException, so handlers of IOException also receive it.
     */
    public DeviceNotFoundException(String msg) {
	super(msg);
    }
}
