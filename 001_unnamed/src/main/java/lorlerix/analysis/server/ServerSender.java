package lorlerix.analysis.server;

import java.util.Collection;

import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * Sends a set of dependencies and returns what was found for them.
 */
public abstract class ServerSender<T> {

    /**
     * Each subclass picks the result type T.
     */
    public abstract T send(Collection<DependencyInfo> dependencies, boolean sendOnlyVulnerable);
}
