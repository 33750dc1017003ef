/*
 * Tests the agent server against a local vulnerability service that is started once for the class
 * and fed a JSON file written to a temporary folder. Helper dependencies get SHA-1-shaped ids from
 * a counter. Two fixed ids, A and B, carry the vulnerabilities listed in the service data. The
 * tests cover batched checks, refusal of a disabled organisation, the inventory update and offline
 * request, mapping an answer into analysis elements, and copying the service with its proxy.
 */
package lorlerix.analysis.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.ProjectSetupStatus;
import org.lorlerix.agent.client.LorlerixService;

import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import standin.VulnerabilityServer;

public class FSAgentServerTest {

    /**
     * sha1(1000) and sha1(2000) lie outside the 0..119 range that deps(120) uses, so only
     * dependencies given these ids explicitly can match the service data.
     */
    private static final String A = sha1(1000);
    private static final String B = sha1(2000);
    /**
     * A's entry uses vulnerableEntities with a line range and B's uses a plain elements list, so
     * both answer shapes pass through the service. Single quotes keep the literal readable and
     * become double quotes before the file is written.
     */
    private static final String DATA = "{'" + A + "':[{'name':'CVE-A','vulnerableEntities':[{'startLine':3,'endLine':9,'element':'a.A:m'}]}],"
            + "'" + B + "':[{'name':'CVE-B','elements':['b.B:x']}]}";

    /**
     * As a class rule the folder exists before startService and lasts until after stopService, so
     * the data file stays in place while the server runs.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static HttpServer server;
    private static String url;

    @BeforeClass
    public static void startService() throws Exception {
        File data = tmp.newFile("vulnerable.json");
        Files.write(data.toPath(), DATA.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // The same organisation name is used in anOrganisationThatIsNotEnabledIsRefused, which
        // expects a refusal.
        server = VulnerabilityServer.start(0, data.toPath(), "disabled-org");
        // The port is read back from the running server rather than fixed, so url always targets
        // it.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopService() {
        server.stop(0);
    }

    @Test
    public void checksDependenciesInBatchesAndMapsTheVulnerableOnes() throws Exception {
        List<DependencyInfo> deps = deps(120);
        // Only these two of the 120 dependencies carry ids present in the service data, so exactly
        // two SHA-1s are expected back.
        deps.get(10).setSha1(A);
        deps.get(110).setSha1(B);
        File dump = new File(tmp.getRoot(), "dump.json");
        FSAgentServer agentServer = new FSAgentServer(new AgentProjectInfo(), service(), "org", "user");
        // The dump file is read at the end and must contain CVE-B.
        agentServer.setDumpFileName(dump.getPath());

        AnalysisVulnerabilityElements result = agentServer.send(deps, false);

        assertEquals(2, result.getSha1ToElements().size());
        AnalysisLibVulnerableElement lib = result.getSha1ToElements().get(A).iterator().next();
        // The name is a10 because deps names dependency i as "a" + i and index 10 was given A.
        assertEquals("a10", lib.getArtifactId());
        assertEquals("CVE-A", lib.getVulnerability());
        assertEquals(Collections.singletonList(new VulnerableElement(3, 9, "a.A:m")), new ArrayList<>(lib.getElements()));
        assertEquals("CVE-B", result.getSha1ToElements().get(B).iterator().next().getVulnerability());
        assertTrue(new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8).contains("CVE-B"));
    }

    @Test(expected = OrganizationEUANotEnabledException.class)
    public void anOrganisationThatIsNotEnabledIsRefused() {
        // This uses the organisation name passed to the server at start-up, and the call must
        // throw instead of returning a result.
        new FSAgentServer(new AgentProjectInfo(), service(), "disabled-org").send(deps(60), false);
    }

    @Test
    public void updatesTheInventoryAndBuildsTheOfflineRequest() throws Exception {
        List<DependencyInfo> deps = deps(3);
        FSAgentServer agentServer = new FSAgentServer(new AgentProjectInfo(), service(), "org");
        // System.out is swapped for a buffer to capture the project link that is printed. It is
        // restored in finally so a failed assertion does not leave later tests writing into the
        // buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The id comes from the answer's project-name map, so the printed link must carry the
            // id the service assigned.
            Integer id = agentServer.sendDependencies(deps, "product", "my-app").getProjectNamesToIds().get("my-app");
            assertTrue(printed.toString().contains("Project name: my-app URL: https://app.vendor.example/Wss/WSS.html#!project;id=" + id));
        } finally {
            System.setOut(out);
        }

        // Uses the same dependencies and names as the update, now packed into a request that is
        // not sent. Two projects are expected, and only the first is checked.
        UpdateInventoryRequest request = agentServer.getOFfline(deps, "product", "my-app");
        assertEquals(2, request.getProjects().size());
        AgentProjectInfo project = request.getProjects().get(0);
        assertEquals("my-app", project.getCoordinates().getArtifactId());
        assertEquals(ProjectSetupStatus.SUCCESS, project.getProjectSetupStatus());
        assertEquals(deps, project.getDependencies());
    }

    /**
     * Entities keep their line range, or get -1/-1 when it is incomplete; plain element names get -1/-1; a SHA-1
     * with no local dependency gets no entry.
     */
    @Test
    public void mapsEntitiesWithAndWithoutLineRanges() {
        List<DependencyInfo> deps = Arrays.asList(dep("lib-a", A), dep("other-a", A), dep("lib-b", B));
        // The answer is parsed straight from JSON, so getResult is exercised without any service.
        CheckVulnerabilitiesResult answer = new Gson().fromJson(("{'sha1ToVulnerabilitiesMap':{'" + A + "':[{'name':'CVE-A','vulnerableEntities':"
                + "[{'startLine':3,'endLine':9,'element':'a.A:m'},{'startLine':5,'element':'a.A:n'}]}],"
                + "'" + B + "':[{'name':'CVE-B','elements':['b.B:x','b.B:y']}],'" + sha1(7) + "':[{'name':'CVE-C','elements':['c']}]}}")
                .replace('\'', '"'), CheckVulnerabilitiesResult.class);

        AnalysisVulnerabilityElements result = FSAgentServer.getResult(deps, answer, new Utils());

        assertEquals(2, result.getSha1ToElements().size());
        AnalysisLibVulnerableElement a = result.getSha1ToElements().get(A).iterator().next();
        // lib-a and other-a share A, yet a single element is expected, named after lib-a, the
        // earlier of the two in the list.
        assertEquals("lib-a", a.getArtifactId());
        assertEquals(Arrays.asList(new VulnerableElement(3, 9, "a.A:m"), new VulnerableElement(-1, -1, "a.A:n")), new ArrayList<>(a.getElements()));
        Collection<AnalysisLibVulnerableElement> b = result.getSha1ToElements().get(B);
        assertEquals(1, b.size());
        assertEquals(Arrays.asList(new VulnerableElement(-1, -1, "b.B:x"), new VulnerableElement(-1, -1, "b.B:y")),
                new ArrayList<>(b.iterator().next().getElements()));
    }

    /**
     * A tree is flattened and de-duplicated before batching: 95 dependencies plus 5 new children and one repeated
     * child make 100, exactly two batches of 50; the caller's tree keeps its children. No dependencies make no batch
     * and an empty answer.
     */
    @Test
    public void batchesTheFlattenedTreeAndMergesTheAnswers() throws Exception {
        List<DependencyInfo> deps = deps(95);
        for (int i = 95; i < 100; i++) {
            deps.get(0).getChildren().add(dep("a" + i, sha1(i)));
        }
        deps.get(0).getChildren().add(dep("a1", sha1(1)));
        // The first child, a95, takes SHA-1 A, so the only vulnerable dependency sits inside the
        // tree and is found only if children are checked too.
        deps.get(0).getChildren().iterator().next().setSha1(A);
        AgentProjectInfo project = new AgentProjectInfo();
        project.setDependencies(deps);
        AtomicInteger batches = new AtomicInteger();
        LorlerixService service = service();

        // The supplier's calls are counted as batches: 100 distinct dependencies at 50 per batch
        // are expected to give 2.
        CheckVulnerabilitiesResult result = new ConcurrentBatchVulnerabilitiesChecker(() -> {
            batches.incrementAndGet();
            return service;
        }, "org", null).check(project, 50);

        assertEquals(2, batches.get());
        // The caller's tree must keep its children: 5 new children plus the repeated a1 make 6.
        assertEquals(6, deps.get(0).getChildren().size());
        assertEquals(Collections.singleton(A), result.getSha1ToVulnerabilitiesMap().keySet());

        // Two dependencies sharing a SHA-1 in two batches of one: both answers are kept.
        project.setDependencies(Arrays.asList(dep("x", B), dep("y", B)));
        result = new ConcurrentBatchVulnerabilitiesChecker(() -> service, "org", null).check(project, 1);
        // Each batch answers B with one CVE-B entry, so the merged list holds two.
        assertEquals(2, result.getSha1ToVulnerabilitiesMap().get(B).size());

        project.setDependencies(new ArrayList<>());
        // An empty dependency list still yields a result, with an empty map.
        assertTrue(new ConcurrentBatchVulnerabilitiesChecker(() -> service, "org", null).check(project, 50)
                .getSha1ToVulnerabilitiesMap().isEmpty());
    }

    /**
     * Each batch gets a copy of the service rebuilt from its fields, proxy and credentials included: the copy
     * reaches the service only through the proxy.
     */
    @Test
    public void copiesOfTheServiceKeepItsProxy() throws Exception {
        // The URL uses the reserved .invalid domain, which never resolves, so a direct request
        // cannot succeed.
        LorlerixService service = new LorlerixService("agent", "1", "1", "http://service.invalid");
        // The proxy points at the local vulnerability server on its real port.
        service.getClient().setProxy("127.0.0.1", server.getAddress().getPort(), "user", "secret");
        AgentProjectInfo project = new AgentProjectInfo();
        project.setDependencies(Collections.singletonList(dep("a", A)));

        LorlerixService copy = new LorlerixServiceReflectionFactory(service).create();

        // The copy must be a distinct instance, not the original handed back.
        assertNotSame(service, copy);
        assertEquals(Collections.singleton(A), copy.checkVulnerabilities("org", null, null,
                Collections.singletonList(project), null).getSha1ToVulnerabilitiesMap().keySet());
    }

    private static LorlerixService service() {
        // Returns a new service on each call, all pointing at the shared local server.
        return new LorlerixService("agent", "1", "1", url);
    }

    private static List<DependencyInfo> deps(int count) {
        // Dependency i is named "a" + i with id sha1(i), so index 10 becomes a10.
        List<DependencyInfo> deps = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            deps.add(dep("a" + i, sha1(i)));
        }
        return deps;
    }

    private static DependencyInfo dep(String artifactId, String sha1) {
        // Group g and version 1.0 are the same for every helper dependency, so only artifact id
        // and SHA-1 tell them apart.
        DependencyInfo dep = new DependencyInfo();
        dep.setGroupId("g");
        dep.setArtifactId(artifactId);
        dep.setVersion("1.0");
        dep.setSha1(sha1);
        return dep;
    }

    private static String sha1(int i) {
        // Zero-padded 40-digit hex, the length of a SHA-1 string: sha1(7) is 39 zeros followed by
        // 7.
        return String.format("%040x", i);
    }
}
