/*
 * Static helpers for DependencyInfo records: copying selected fields into a new instance,
 * computing an extra SHA-1 from name, version and type, counting the nodes of a dependency tree,
 * and logging that tree with indentation. The counting and printing methods recurse through
 * getChildren, and printTree calls countTreeSize on every node it logs.
 */
package org.lorlerix.agent.utils;

import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.utils.logger.LoggerFactory;

public class DependencyInfoUtils {

    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(DependencyInfoUtils.class);

    /* --- Static methods --- */

    public static DependencyInfo shallowParialClone(DependencyInfo di) {
        // Only the fields set below are copied, and children are not among them, so the copy has
        // whatever children a new DependencyInfo starts with.
        DependencyInfo shallow = new DependencyInfo();
        shallow.setGroupId(di.getGroupId());
        shallow.setArtifactId(di.getArtifactId());
        shallow.setVersion(di.getVersion());
        shallow.setType(di.getType());
        shallow.setClassifier(di.getClassifier());
        shallow.setScope(di.getScope());
        shallow.setSha1(di.getSha1());
        shallow.setCommentlessSha1(di.getCommentlessSha1());
        shallow.setOtherPlatformSha1(di.getOtherPlatformSha1());
        shallow.setAdditionalSha1(di.getAdditionalSha1());
        shallow.setSystemPath(di.getSystemPath());
        shallow.setFilename(di.getFilename());
        shallow.setDependencyType(di.getDependencyType());
        shallow.setCommit(di.getCommit());
        shallow.setDependencyFile(di.getDependencyFile());
        shallow.setArchitecture(di.getArchitecture());
        shallow.setChecksums(di.getChecksums());
        return shallow;
    }

    /**
     * Returns null when the HashCalculator throws IOException, so callers must handle a null hash.
     */
    public static String calculateAdditionalSha1(String depName, String version, DependencyType type) {
        String additionalSha1;
        try {
            HashCalculator hashCalculator = new HashCalculator();
            additionalSha1 = hashCalculator.calculateSha1ByNameVersionAndType(depName, version, type);
        } catch (IOException e) {
            additionalSha1 = null;
        }

        return additionalSha1;
    }

    /**
     * Counts the node plus all its descendants, with a null node counting 0; e.g. root R with
     * children A and B, where A has child C, gives 1 + ((1 + 1) + 1) = 4.
     */
    public static int countTreeSize(DependencyInfo dependencyInfo) {
        if (dependencyInfo == null) {
            return 0;
        }
        return 1 + countTreeSize(dependencyInfo.getChildren());
    }

    /**
     * An empty collection gives 0; the collection itself is iterated directly, so it must not be
     * null.
     */
    public static int countTreeSize(Collection<DependencyInfo> dependencyInfos) {
        int count = 0;
        for (DependencyInfo dependency : dependencyInfos) {
            count += countTreeSize(dependency);
        }
        return count;
    }

    public static void printTree(Collection<DependencyInfo> dependencyInfos, int depth) {

        // The prefix is "-" preceded by two spaces per depth level, e.g. depth 2 gives four spaces
        // then "-".
        final StringBuilder space = new StringBuilder("-");
        for (int i = 0; i < depth; i++) {
            space.insert(0, " ");
            space.insert(0, " ");
        }

        for (DependencyInfo dep : dependencyInfos) {
            // Each line shows the size of that node's subtree, the prefix, then
            // artifactId:version; children are logged right after their parent, one level deeper,
            // giving a depth-first pre-order listing.
            logger.debug("{} {} {}:{}", countTreeSize(dep), space.toString(), dep.getArtifactId(), dep.getVersion());
            printTree(dep.getChildren(), depth + 1);
        }
    }

}
