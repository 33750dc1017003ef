package org.lorlerix.agent.api.dispatch;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * Stand-in for the vendor agent library's answer to an inventory update: project name to id (a separate library that can't be had here),
 * written from this project's calls.
 */
@Getter
public class UpdateInventoryResult {

    private Map<String, Integer> projectNamesToIds = new LinkedHashMap<>();
}
