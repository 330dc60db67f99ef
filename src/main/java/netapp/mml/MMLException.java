package netapp.mml;

/**
 * Thrown while expanding MML; it is not an IOException, so callers can tell
 * the two apart. Break and continue unwind loops with it.
 */
public class MMLException extends Exception {
}
