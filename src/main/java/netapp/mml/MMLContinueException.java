package netapp.mml;

/** Thrown by the continue macro; an enclosing for macro goes on to its next token. */
public class MMLContinueException extends MMLException {
}
