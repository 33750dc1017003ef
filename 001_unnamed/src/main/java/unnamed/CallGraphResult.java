package unnamed;

import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * The outcome of the call-graph tries for one vulnerable element.
 */
public final class CallGraphResult {

    public final boolean completed;
    public final boolean timedOut;
    public final GlobalVulnerabilityAnalysisResult result;

    public CallGraphResult(boolean completed, boolean timedOut, GlobalVulnerabilityAnalysisResult result) {
        this.completed = completed;
        this.timedOut = timedOut;
        this.result = result;
    }
}
