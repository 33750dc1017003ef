package org.lorlerix.analysis;

/**
 * A state of a lattice-based analysis at one point of the flow graph.
 */
public abstract class AnalysisState {

    /**
     * Widens this state by everything other holds.
     */
    public abstract void join(AnalysisState other);

    /**
     * True when this state holds at least everything other holds.
     */
    public abstract boolean isHigherInLatticeThan(AnalysisState other);

    /**
     * The return type is AnalysisState, so callers need no cast. join changes a state in place, so
     * copy it first to keep the original.
     */
    @Override
    public abstract AnalysisState clone();
}
