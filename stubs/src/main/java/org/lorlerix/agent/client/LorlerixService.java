/*
 * In this stub, checkVulnerabilities and update each build an UpdateInventoryRequest and have the
 * client post it as JSON to /agent/checkVulnerabilities or /agent/update under the service URL;
 * offlineUpdate only builds the request.
 */
package org.lorlerix.agent.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Getter;

import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.dispatch.RequestFactory;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.dispatch.UpdateInventoryResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * Stand-in for the vendor agent client's service (a separate library that can't be had here), written from this
 * project's calls: vulnerability checks and inventory updates posted as JSON to serviceUrl/agent/...
 */
@Getter
public class LorlerixService {

    private final RequestFactory requestFactory;
    private final WssServiceClientImpl client;

    public LorlerixService(String agent, String agentVersion, String pluginVersion, String serviceUrl) {
        requestFactory = new RequestFactory(agent, agentVersion, pluginVersion);
        client = new WssServiceClientImpl(serviceUrl);
    }

    public CheckVulnerabilitiesResult checkVulnerabilities(String orgToken, String product, String productVersion,
                                                           Collection<AgentProjectInfo> projects, String userKey) throws WssServiceException {
        UpdateInventoryRequest request = new UpdateInventoryRequest(orgToken, product, productVersion, new ArrayList<>(projects), userKey, null);
        return client.post("/agent/checkVulnerabilities", request, CheckVulnerabilitiesResult.class);
    }

    public UpdateInventoryResult update(String orgToken, String product, String productVersion,
                                        List<AgentProjectInfo> projects) throws WssServiceException {
        return client.post("/agent/update", offlineUpdate(orgToken, product, productVersion, projects, null, null), UpdateInventoryResult.class);
    }

    public UpdateInventoryRequest offlineUpdate(String orgToken, String product, String productVersion,
                                                List<AgentProjectInfo> projects, String userKey, String comment) {
        return new UpdateInventoryRequest(orgToken, product, productVersion, projects, userKey, comment);
    }
}
