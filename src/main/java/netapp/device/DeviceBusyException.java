package netapp.device;

import java.io.IOException;

/**
 * The device is held by someone else.
 */
public
class DeviceBusyException extends IOException {
    /**
     * An IOException, so handlers of IOException also receive it.
     */
    public DeviceBusyException(String msg) {
	super(msg);
    }
}
