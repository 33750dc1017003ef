/*
 * Sends dependency data to the remote service in two ways: inventory updates, either sent or built
 * as an offline request, and vulnerability checks. For a check, the held project description is
 * copied, given the dependencies, and passed to ConcurrentBatchVulnerabilitiesChecker in batches
 * of up to MAX_DEPS_PER_BATCH. The merged response can be dumped as JSON and is then turned by
 * getResult into AnalysisVulnerabilityElements keyed by SHA-1. The static clone helper gives the
 * batch checker its deep copies. Checks pass the user key, which stays null when the
 * three-argument constructor is used.
 */
package lorlerix.analysis.server;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.lang.SerializationUtils;
import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.dispatch.UpdateInventoryResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.ProjectSetupStatus;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.client.WssServiceException;

import unnamed.DependenciesExclusionStrategy;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public class FSAgentServer extends ServerSender<AnalysisVulnerabilityElements> {

    private static final String    APP_URL = "https://app.vendor.example";
    /**
     * Appended after the application address to build the project link that sendDependencies
     * prints and logs.
     */
    public  static final String    PROJECT_URL_PREFIX = "/Wss/WSS.html#!project;id=";
    /**
     * ConcurrentBatchVulnerabilitiesChecker compares failure messages against this text, ignoring
     * case, to detect this condition.
     */
    public  static final String    EUA_NOT_ENABLED_EXCEPTION_MESSAGE = "Server error: VIA is not Enabled in this Organization";
    private static final int MAX_DEPS_PER_BATCH = 50;

    private String userKey;
    private LorlerixService lorlerixService;
    private AgentProjectInfo agentProjectInfo;
    private String apiKey;
    /**
     * When set, every vulnerability check writes its raw response to this file as pretty-printed
     * JSON; null turns dumping off.
     */
    private String dumpFileName;
    private static final Gson gson = new Gson();

    public FSAgentServer(AgentProjectInfo agentProjectInfo, LorlerixService lorlerixService, String apiKey,
                         String userKey) {
        this(agentProjectInfo, lorlerixService, apiKey);
        this.userKey = userKey;
    }

    public FSAgentServer(AgentProjectInfo agentProjectInfo, LorlerixService lorlerixService, String apiKey ) {
        this.agentProjectInfo = agentProjectInfo;
        this.lorlerixService = lorlerixService;
        this.apiKey = apiKey;
    }

    /**
     * Builds one entry per SHA-1 in the response that matches at least one of the given
     * dependencies. SHA-1s with no matching dependency, or whose vulnerabilities yield no
     * elements, are left out. Each vulnerability takes its name and the artifact id of the first
     * dependency with that SHA-1.
     */
    public static AnalysisVulnerabilityElements getResult(Collection<DependencyInfo> dependencies,
                                                          CheckVulnerabilitiesResult checkVulnerabilitiesResult, Utils utils) {
        Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilitiesMap =
                checkVulnerabilitiesResult.getSha1ToVulnerabilitiesMap();
        final Map<String, List<DependencyInfo>> map = utils.groupBySha1(dependencies);
        AnalysisVulnerabilityElements element = new AnalysisVulnerabilityElements();
        for (String s : sha1ToVulnerabilitiesMap.keySet()) {
            Collection< AnalysisLibVulnerableElement> lst = new HashSet<>();
            for (VulnerabilityInfo info : sha1ToVulnerabilitiesMap.get(s)) {
                List<DependencyInfo> dep;
                if ((dep = map.get(s)) != null && dep.size() > 0) {
                    AnalysisLibVulnerableElement analysisLibVulnerableElement = new AnalysisLibVulnerableElement(s, dep.iterator().next().getArtifactId());
                    analysisLibVulnerableElement.setVulnerability(info.getName());
                    Collection< VulnerableElement> vulnerableElements = new LinkedList<>();
                    Collection< VulnerableEntity> vulnerableEntities = info.getVulnerableEntities();
                    // Entities carry line ranges. If building an element from them throws, the
                    // element is kept with -1 for both lines.
                    if (vulnerableEntities.size() > 0) {
                        for (VulnerableEntity entity : vulnerableEntities) {
                            int startLine = entity.getStartLine();
                            try {
                                vulnerableElements.add(new VulnerableElement(startLine, entity.getEndLine(), entity.getElement()));
                            } catch (Exception e) {
                                vulnerableElements.add(new VulnerableElement(-1, -1, entity.getElement()));
                            }
                        }
                        analysisLibVulnerableElement.setElements(vulnerableElements);
                        lst.add(analysisLibVulnerableElement);
                    } else {
                        // Without entities, the plain element names are used with -1 lines, since
                        // no range is known.
                        for (String element1 : info.getElements()) {
                            vulnerableElements.add(new VulnerableElement(-1,-1,element1));
                            analysisLibVulnerableElement.setElements(vulnerableElements);
                            lst.add(analysisLibVulnerableElement);
                        }
                    }
                    analysisLibVulnerableElement.setElements(vulnerableElements);
                    lst.add(analysisLibVulnerableElement);
                }
            }
            if (lst.size() > 0) {
                element.getSha1ToElements().put(s, lst);
            }
        }
        return element;
    }

    private static AgentProjectInfo jsonClone(AgentProjectInfo agentProjectInfo) {
        // The dependency list is cloned through Utils and set on the copy after the JSON round
        // trip, replacing whatever the round trip produced for it.
        Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new DependenciesExclusionStrategy()).create();
        List<DependencyInfo> dependencyInfoList = Utils.cloneDependencies(agentProjectInfo.getDependencies());
        AgentProjectInfo clone = gson.fromJson(gson.toJson(agentProjectInfo), agentProjectInfo.getClass());
        clone.setDependencies(dependencyInfoList);
        return clone;
    }

    @SuppressWarnings("unchecked")
    static <T extends Serializable> T clone(T object) {
        return (T) SerializationUtils.clone(object);
    }

    public UpdateInventoryResult sendDependencies(List<DependencyInfo> dependencyInfos, String token, String project)
            throws WssServiceException {

        List<AgentProjectInfo> projects = getAgentProjectInfos(dependencyInfos, project);
        UpdateInventoryResult response = lorlerixService.update(apiKey, token, "1.0", projects);

        // Only the first name-to-id entry is reported; an empty map makes next() throw
        // NoSuchElementException.
        Map.Entry<String, ?> projectNamesToIds = response.getProjectNamesToIds().entrySet().iterator().next();
        final String projectUrl = APP_URL + PROJECT_URL_PREFIX + projectNamesToIds.getValue();
        String msg = "Project name: " + projectNamesToIds.getKey() + " URL: " + projectUrl;
        System.out.println(msg);
        LoggerQueueSingleton.getInstance().infoWithDebug(msg, FSAgentServer.class);
        return response;
    }



    public UpdateInventoryRequest getOFfline(List<DependencyInfo> dependencyInfos,
                                             String token,String project) {

        List<AgentProjectInfo> projects = getAgentProjectInfos(dependencyInfos,project);


        // Builds the same project list as sendDependencies and returns the offline request instead
        // of sending an update.
        return lorlerixService.offlineUpdate(apiKey, token, "1.0", projects ,null,null);

    }


    /**
     * Returns two projects. The first is a new one holding the given dependencies, with
     * coordinates made from an empty string, the project name and "1.0". The second is the project
     * description this server was built with.
     */
    private List<AgentProjectInfo> getAgentProjectInfos(List<DependencyInfo> dependencyInfos, String project) {
        List<AgentProjectInfo> lst = new ArrayList<>();
        AgentProjectInfo projectInfo  = new AgentProjectInfo();
        lst.add(projectInfo);
        projectInfo.setDependencies(dependencyInfos);
        Coordinates coordinates = new Coordinates("",project,"1.0");
        projectInfo.setCoordinates(coordinates);
        lst.add(agentProjectInfo);
        // Setting the status after the add still affects the listed project, since the list holds
        // the same reference.
        projectInfo.setProjectSetupStatus(ProjectSetupStatus.SUCCESS);
        return lst;
    }

    @Override
    public AnalysisVulnerabilityElements send(Collection<DependencyInfo> dependencyInfos ,boolean sendOnlyVulnerable) {
        return sendCheckVulnerabilities(dependencyInfos, new Utils(), sendOnlyVulnerable);
    }

    /**
     * SneakyThrows lets the checked service exceptions, and any IOException from the dump file,
     * leave this method without being declared, so callers of send receive them unchanged.
     */
    @SneakyThrows
    public AnalysisVulnerabilityElements sendCheckVulnerabilities(Collection<DependencyInfo> dependencyInfos,
                                                                  Utils utils, boolean sendOnlyVulnerable) {

        CheckVulnerabilitiesResult response = getCheckVulnerabilitiesResult(dependencyInfos);
        if (dumpFileName != null) {
            // FileWriter truncates the file, so each call keeps only the latest response.
            try (Writer writer = new FileWriter(dumpFileName)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(response,writer);
            }
        }

        LoggerQueueSingleton.getInstance().infoWithDebug("checkVulnerabilitiesResult  " + response, FSAgentServer.class);

        AnalysisVulnerabilityElements result = getResult(dependencyInfos, response, utils);
        return result;
    }

    private CheckVulnerabilitiesResult getCheckVulnerabilitiesResult(Collection<DependencyInfo> dependencyInfos)
            throws WssServiceException, OrganizationEUANotEnabledException {
        ConcurrentBatchVulnerabilitiesChecker concurrentBatchVulnerabilitiesChecker =
                new ConcurrentBatchVulnerabilitiesChecker(new LorlerixServiceReflectionFactory(lorlerixService),apiKey, userKey);
        // A copy, so setting dependencies below leaves the held project description unchanged
        // between calls.
        AgentProjectInfo clone =    jsonClone(agentProjectInfo);
        clone.setDependencies(Lists.newArrayList(dependencyInfos));
        final CheckVulnerabilitiesResult searchResult = concurrentBatchVulnerabilitiesChecker.check(clone, MAX_DEPS_PER_BATCH);
        return searchResult;
    }

    public void setDumpFileName(String dumpFileName) {
        this.dumpFileName = dumpFileName;
    }
}
