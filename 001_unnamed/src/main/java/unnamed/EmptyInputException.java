/*
 * Checked exception that carries only a message and no cause.
 */
package unnamed;

public final class EmptyInputException extends Exception {
    public EmptyInputException(String msg) {
        super(msg);
    }
}
