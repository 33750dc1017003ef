/*
 * Tests the Go module resolver on go.mod and vendor/modules.txt files written into a temporary
 * folder, with no Go tool present. The tests pin entry order, how group, version, commit and SHA-1
 * are derived, which lines are skipped, and the failure when no go.mod exists.
 */
package org.lorlerix.agent.dependency.resolver.go;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.utils.DependencyInfoUtils;

import static org.junit.Assert.*;

public class GoDependencyManagerVGOTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the lines as UTF-8 under the temporary root. FileUtils creates missing parent
     * folders, so a name like vendor/modules.txt works.
     */
    private File write(String name, String... lines) throws Exception {
        File file = new File(tmp.getRoot(), name);
        FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), java.util.Arrays.asList(lines));
        return file;
    }

    /**
     * Returns artifact ids in list order, so each assertion also checks ordering.
     */
    private static List<String> names(List<DependencyInfo> deps) {
        return deps.stream().map(DependencyInfo::getArtifactId).collect(Collectors.toList());
    }

    @Test
    public void collectsGoModAndParsesVendorModules() throws Exception {
        write("go.mod", "module example.com/app", "", "require github.com/pkg/errors v0.8.0", "",
                "require (", "\tgolang.org/x/text v0.3.0", "\tgithub.com/foo/bar v0.0.0-20180816142147-bd3e4a33a5b6 // indirect", ")");
        File modules = write("vendor/modules.txt", "# github.com/pkg/errors v0.8.0", "github.com/pkg/errors",
                "# golang.org/x/text v0.3.0", "golang.org/x/text/language");
        String root = tmp.getRoot().getPath();
        GoDependencyManagerVGO go = new GoDependencyManagerVGO(false, true, false);

        // No Go tool here: the build step fails and go.mod is parsed as it is.
        List<DependencyInfo> fromGoMod = go.collectDependencies(root);
        // Order follows go.mod: the single-line require comes first, then the block, and the //
        // indirect entry is kept.
        assertEquals(java.util.Arrays.asList("github.com/pkg/errors", "golang.org/x/text", "github.com/foo/bar"), names(fromGoMod));
        DependencyInfo errors = fromGoMod.get(0);
        // The group is the module path up to its last slash: github.com/pkg/errors gives
        // github.com/pkg.
        assertEquals("github.com/pkg", errors.getGroupId());
        assertEquals("v0.8.0", errors.getVersion());
        assertEquals(DependencyType.GO, errors.getDependencyType());
        // The SHA-1 equals the one calculated from path, version and the GO type.
        assertEquals(DependencyInfoUtils.calculateAdditionalSha1("github.com/pkg/errors", "v0.8.0", DependencyType.GO), errors.getSha1());

        // When vendor/modules.txt is present, it is the file returned for parsing.
        assertEquals(modules, go.getDependenciesFile(root));
        List<DependencyInfo> fromVendor = go.parse(modules);
        // A "#" header starts a module entry, and each package line under it adds its own entry,
        // so golang.org/x/text/language follows golang.org/x/text.
        assertEquals(java.util.Arrays.asList("github.com/pkg/errors", "golang.org/x/text", "golang.org/x/text/language"), names(fromVendor));
        // The same path and version give the same SHA-1, whichever file they were read from.
        assertEquals(errors.getSha1(), fromVendor.get(0).getSha1());
        // The package entry takes version v0.3.0 from the header above it.
        assertEquals("v0.3.0", fromVendor.get(2).getVersion());
        assertTrue(fromVendor.stream().allMatch(d -> d.getDependencyType() == DependencyType.GO));
    }

    @Test
    public void pseudoVersionGivesCommitAndShortLinesAreSkipped() throws Exception {
        // The tab-indented "broken" line has a single token and is expected to be skipped.
        File goMod = write("go.mod", "require (", "\tgithub.com/foo/bar v0.0.0-20180816142147-bd3e4a33a5b6",
                "\tbroken", "\tgithub.com/foo/baz v1.2.3", ")");
        List<DependencyInfo> deps = new GoDependencyManagerVGO().parse(goMod);
        assertEquals(java.util.Arrays.asList("github.com/foo/bar", "github.com/foo/baz"), names(deps));
        // For a pseudo-version the part after the last dash becomes the commit.
        // v0.0.0-20180816142147-bd3e4a33a5b6 gives bd3e4a33a5b6, the version stays null, and the
        // SHA-1 is calculated from the commit instead.
        assertEquals("bd3e4a33a5b6", deps.get(0).getCommit());
        assertNull(deps.get(0).getVersion());
        assertEquals(DependencyInfoUtils.calculateAdditionalSha1("github.com/foo/bar", "bd3e4a33a5b6", DependencyType.GO), deps.get(0).getSha1());
        assertEquals("v1.2.3", deps.get(1).getVersion());
        // A plain version such as v1.2.3 leaves the commit null.
        assertNull(deps.get(1).getCommit());

        File modules = write("modules.txt", "# github.com/foo/bar v0.0.0-20180816142147-bd3e4a33a5b6", "github.com/foo/bar/sub");
        // Index 1 is the package line, which inherits the commit from the pseudo-version in its
        // header.
        assertEquals("bd3e4a33a5b6", new GoDependencyManagerVGO().parse(modules).get(1).getCommit());
    }

    /**
     * Files as current Go tooling writes them: go.mod with separate direct and indirect require blocks, and
     * modules.txt with "## explicit" markers, replacements and a wildcard replacement at the end.
     */
    @Test
    public void readsCurrentGoModAndVendorFilesWhole() throws Exception {
        // Has a go directive, two require blocks and a trailing single-line require; all three
        // modules are expected in file order.
        File goMod = write("go.mod", "module example.com/app", "", "go 1.21", "", "require (", "\tgithub.com/pkg/errors v0.9.1", ")", "",
                "require (", "\tgolang.org/x/text v0.14.0 // indirect", ")", "", "require example.com/single v1.0.0");
        assertEquals(java.util.Arrays.asList("github.com/pkg/errors", "golang.org/x/text", "example.com/single"),
                names(new GoDependencyManagerVGO().parse(goMod)));

        // "## explicit" lines are not entries. The => replacement keeps its module, and the local
        // replacement with no version adds nothing.
        File modules = write("modules.txt", "# github.com/pkg/errors v0.9.1", "## explicit", "github.com/pkg/errors",
                "# golang.org/x/text v0.14.0 => golang.org/x/text v0.13.0", "## explicit; go 1.18", "golang.org/x/text/language",
                "# example.com/local => ../local");
        List<DependencyInfo> deps = new GoDependencyManagerVGO().parse(modules);
        assertEquals(java.util.Arrays.asList("github.com/pkg/errors", "golang.org/x/text", "golang.org/x/text/language"), names(deps));
        // The version is v0.14.0, from the left of =>, not the v0.13.0 replacement.
        assertEquals("v0.14.0", deps.get(2).getVersion());
    }

    @Test
    public void noGoModAndNoGoToolFails() {
        GoDependencyManagerVGO go = new GoDependencyManagerVGO(false, true, false);
        String root = tmp.getRoot().getPath();
        // The temporary folder is empty, so there is neither go.mod nor a vendor file.
        assertNull(go.getDependenciesFile(root));
        assertFalse(go.preStepInit(root));
        try {
            go.collectDependencies(root);
            // fail throws AssertionError, which is an Error, so the catch of Exception below does
            // not swallow it.
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Cannot find go.mod file."));
        }
    }
}
