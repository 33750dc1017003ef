package unnamed;

/**
 * Stand-in for the call-graph engine's view of generated code (a renamed engine API that can't be had here): a WALA IRView.
 */
public interface GeneratedCode {
}
