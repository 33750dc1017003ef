/*
 * Stand-in for the call-graph engine's failure (the engine layer over WALA that CallGraphResolver calls is not in the
 * files and not served): a class hierarchy or call graph that could not be built.
 */
package unnamed;

public class CallGraphException extends Exception {

    public CallGraphException(String message, Throwable cause) {
        super(message, cause);
    }
}
