package unnamed;

/**
 * Stand-in for the call-graph engine's generated code (a renamed engine API that can't be had here): a WALA IR.
 */
public interface CodeSegment extends GeneratedCode {
}
