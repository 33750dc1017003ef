package org.lorlerix.agent.api.dispatch;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.lorlerix.agent.api.model.VulnerabilityInfo;

/**
 * Stand-in for the vendor agent library's answer to a vulnerability check: SHA-1 to vulnerabilities (a separate library that can't be had here),
 * written from this project's calls.
 */
@Getter
@Setter
public class CheckVulnerabilitiesResult {

    private Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilitiesMap = new HashMap<>();

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
