package org.lorlerix.agent.api.dispatch;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.lorlerix.agent.api.model.AgentProjectInfo;

/**
 * Stand-in for the vendor agent library's inventory update request: the organisation, product and projects sent to the
 * service; the stand-in client posts a vulnerability check in the same form (a separate library that can't be had
 * here), written from this project's calls.
 */
@Getter
@AllArgsConstructor
public class UpdateInventoryRequest {

    private String orgToken;
    private String product;
    private String productVersion;
    private List<AgentProjectInfo> projects;
    private String userKey;
    private String comment;
}
