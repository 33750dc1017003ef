/*
 * Base for senders that report, as a NameSet, which dependencies match known framework entries,
 * keeping the latest result for getvulnerableClassesCallers.
 */
package lorlerix.analysis.server;

import org.apache.commons.lang3.NotImplementedException;

import unnamed.NameSet;

public abstract class FrameworkClassToBeAnalyzedChecker extends ServerSender<NameSet> {


    /**
     * Result of the most recent send, set by subclasses
     */
    NameSet vulnerableClassesCallers;

    protected FrameworkClassToBeAnalyzedChecker() {

    }

    public NameSet getvulnerableClassesCallers() {
        return vulnerableClassesCallers;
    }

    /**
     * PROD throws NotImplementedException. Any other value is checked to be TESTING only when
     * assertions are enabled, and then yields the local checker.
     */
    public static FrameworkClassToBeAnalyzedChecker getServer(Type checkerType) {
        if (checkerType.equals(Type.PROD)) {
            throw new NotImplementedException();
        } else {
            assert checkerType.equals(Type.TESTING);
            return new LocalFrameworkClassToBeAnalyzedChecker();
        }
    }
}
