/*
 * Tests the dependency tree helpers: counting nodes, logging the tree, the partial clone, and a
 * null SHA-1 when no version is given.
 */
package org.lorlerix.agent.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.junit.Test;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;

import static org.junit.Assert.*;

public class DependencyInfoUtilsTest {

    private static DependencyInfo dep(String artifactId, String version, DependencyInfo... children) {
        DependencyInfo dependency = new DependencyInfo();
        dependency.setArtifactId(artifactId);
        dependency.setVersion(version);
        // The SHA-1 is derived from the artifact id, so every node gets a distinct one.
        dependency.setSha1(artifactId + "-sha1");
        dependency.getChildren().addAll(Arrays.asList(children));
        return dependency;
    }

    @Test
    public void treeIsCountedPrintedAndCloned() {
        DependencyInfo root = dep("root", "1", dep("a", "2", dep("c", "4")), dep("b", "3"));
        // root, a, c and b make 4; adding the lone z to the list makes 5.
        assertEquals(4, DependencyInfoUtils.countTreeSize(root));
        assertEquals(5, DependencyInfoUtils.countTreeSize(Arrays.asList(root, dep("z", "9"))));

        Logger logger = (Logger) org.slf4j.LoggerFactory.getLogger(DependencyInfoUtils.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        // Level DEBUG plus a list appender capture the lines printTree logs. The appender is
        // detached in finally.
        logger.setLevel(Level.DEBUG);
        logger.addAppender(appender);
        try {
            DependencyInfoUtils.printTree(Collections.singletonList(root), 0);
        } finally {
            logger.detachAppender(appender);
        }
        // Each line starts with the node's subtree size, then two spaces of indent per depth
        // level: c at depth 2 has four extra spaces before its dash.
        assertEquals(Arrays.asList("4 - root:1", "2   - a:2", "1     - c:4", "1   - b:3"),
                appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList()));

        root.setDependencyType(DependencyType.GO);
        DependencyInfo clone = DependencyInfoUtils.shallowParialClone(root);
        assertEquals(root, clone);
        assertEquals(DependencyType.GO, clone.getDependencyType());
        assertTrue(clone.getChildren().isEmpty());
        // Children are not copied, but the checksums map is the same object the original holds.
        assertSame(root.getChecksums(), clone.getChecksums());
    }

    @Test
    public void additionalSha1IsNullWhenItCannotBeHashed() {
        // A null version yields null rather than an exception.
        assertNull(DependencyInfoUtils.calculateAdditionalSha1("lib", null, DependencyType.GO));
    }
}
