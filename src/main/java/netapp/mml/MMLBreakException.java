package netapp.mml;

/** Thrown by the break macro; an enclosing for macro ends its loop. */
public class MMLBreakException extends MMLException {
}
