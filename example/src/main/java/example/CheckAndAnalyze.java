package example;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.utils.downloader.Downloader;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.server.FSAgentServer;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;
import unnamed.AnalysisConfig;
import unnamed.AnalysisLevel;
import unnamed.JarWarAnalyzer;
import unnamed.NameSet;
import unnamed.Pair;
import unnamed.ProgressListener;

/**
 * A caller's part of the main flow: checks an application's library jars with the vulnerability
 * service, then traces the application's calls to the vulnerable methods that came back.
 * <p>
 * Arguments: the service URL, the application archive (.jar, .war or .ear), its library jars.
 */
public class CheckAndAnalyze {

    public static void main(String[] args) throws Exception {
        List<DependencyInfo> dependencies = new ArrayList<>();
        // Arguments from index 2 on are library jars. With fewer than two arguments, args[0] or
        // args[1] below throws ArrayIndexOutOfBoundsException.
        for (int i = 2; i < args.length; i++) {
            // The jar is made absolute so that the recorded path does not depend on the working
            // directory.
            File jar = new File(args[i]).getAbsoluteFile();
            DependencyInfo dependency = new DependencyInfo();
            dependency.setArtifactId(jar.getName());
            dependency.setSystemPath(jar.getPath());
            // Each jar goes to the service with its SHA-1 computed from the file's bytes.
            dependency.setSha1(new Downloader(dependency, null).resolveResourceHash(jar));
            dependencies.add(dependency);
        }

        LorlerixService service = new LorlerixService("example", "1.0", "1.0", args[0]);
        AnalysisVulnerabilityElements elements = new FSAgentServer(new AgentProjectInfo(), service, "example-org")
                .send(dependencies, true);
        System.out.println("Vulnerable elements: " + elements);

        // Only percentage updates are shown; plain level updates are ignored.
        ProgressListener progress = new ProgressListener() {
            @Override
            public void update(boolean forceRegenerate, int level) {
            }

            @Override
            public void updateWithPercent(boolean forceRegenerate, double percent, int level) {
                // The percent is rounded to a whole number, so 42.6 prints as "Analyzed 43%".
                System.out.printf("Analyzed %.0f%%%n", percent);
            }
        };
        // first holds the overall trace result, and second holds the nested map of statuses.
        Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> result =
                new JarWarAnalyzer(new AnalysisConfig(AnalysisConfig.JAVA, AnalysisLevel.DeepAnalysis), progress)
                        .analyze(dependencies, new File(args[1]).getAbsolutePath(), elements, new NameSet(), dependencies, new Utils());
        System.out.println("Traces: " + result.first);
        System.out.println("Statuses: " + result.second);
        // The service client's batch threads would otherwise keep the program alive for a minute.
        System.exit(0);
    }
}
