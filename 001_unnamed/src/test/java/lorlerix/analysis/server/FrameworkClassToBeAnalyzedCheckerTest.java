/*
 * Tests the local checker, which reads group:artifact lines and marks the SHA-1s of matching
 * dependencies, and checks that the production type is refused.
 */
package lorlerix.analysis.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang3.NotImplementedException;
import org.junit.Test;
import org.lorlerix.agent.api.model.DependencyInfo;

import unnamed.NameSet;

public class FrameworkClassToBeAnalyzedCheckerTest {

    @Test
    public void marksTheShaOneOfEachListedGroupAndArtifact() throws Exception {
        LocalFrameworkClassToBeAnalyzedChecker checker =
                (LocalFrameworkClassToBeAnalyzedChecker) FrameworkClassToBeAnalyzedChecker.getServer(Type.TESTING);
        // Entries from both files count. The blank line adds nothing, and the version in
        // org.spring:web:5.0 does not stop web from matching, as s3 is expected.
        checker.addFrameorkFile(new BufferedReader(new StringReader("org.spring:core\n\norg.spring:web:5.0\n")));
        checker.addFrameorkFile(new BufferedReader(new StringReader("io.netty:buffer\n")));

        NameSet marked = checker.send(Arrays.asList(dep("org.spring", "core", "s1"), dep("org.spring", "beans", "s2"),
                dep("org.spring", "web", "s3"), dep("io.netty", "buffer", "s4"), dep("io.other", "buffer", "s5")), false);

        // beans is not listed and io.other has a different group, so s2 and s5 stay out. The
        // classNames field holds the SHA-1s.
        assertEquals(new HashSet<>(Arrays.asList("s1", "s3", "s4")), marked.classNames);
        // The getter must hand back the very set that send returned.
        assertSame(marked, checker.getvulnerableClassesCallers());
    }

    @Test(expected = NotImplementedException.class)
    public void theProductionCheckerIsRefused() {
        FrameworkClassToBeAnalyzedChecker.getServer(Type.PROD);
    }

    private static DependencyInfo dep(String groupId, String artifactId, String sha1) {
        DependencyInfo dep = new DependencyInfo();
        dep.setGroupId(groupId);
        dep.setArtifactId(artifactId);
        dep.setSha1(sha1);
        return dep;
    }
}
