package netapp.device;

import java.io.IOException;

/**
 * Nothing could be written: the tape is at its end.
 */
public
class EOMException extends IOException {
    /**
     * Catch it before IOException to tell the end of the tape apart.
     */
    public EOMException(String msg) {
	super(msg);
    }
}
