package lorlerix.analysis.server;

import org.lorlerix.agent.client.LorlerixService;

/**
 * Gives a service instance for one batch of requests.
 */
public interface LorlerixServiceFactory {

    /**
     * One call per batch; the instance it returns serves only that batch.
     */
    LorlerixService create();
}
