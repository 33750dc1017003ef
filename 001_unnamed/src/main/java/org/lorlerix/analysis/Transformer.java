package org.lorlerix.analysis;

/**
 * The transfer function of one flow-graph node.
 */
@FunctionalInterface
public interface Transformer {
    /**
     * Maps the state before the node to the state after it.
     */
    AnalysisState transform(AnalysisState state);
}
