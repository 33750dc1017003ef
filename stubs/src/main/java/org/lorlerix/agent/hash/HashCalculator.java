package org.lorlerix.agent.hash;

import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;
import org.lorlerix.agent.api.model.DependencyType;

/**
 * Stand-in for the vendor agent library's hash calculator: the SHA-1 of a dependency named by name, version and type (a separate library that can't be had here),
 * written from this project's calls.
 */
public class HashCalculator {

    public String calculateSha1ByNameVersionAndType(String name, String version, DependencyType type) throws IOException {
        if (name == null || version == null || type == null) {
            throw new IOException("name, version and type are needed for a hash");
        }
        return DigestUtils.sha1Hex(name + "_" + version + "_" + type);
    }
}
