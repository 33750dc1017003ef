/*
 * Checks a project's dependencies for vulnerabilities by splitting them into batches and sending
 * the batches at the same time. check flattens the dependency tree into a set of copies without
 * children and cuts that set into lists of at most the given size. It then submits one task per
 * list to a thread pool, waits for the tasks in submission order and merges the per-batch SHA-1 to
 * vulnerability maps into one result. Each task sets dependencies on its own copy of the project
 * and calls its own service from the factory, so no task changes an object another task reads.
 */
package lorlerix.analysis.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.client.WssServiceException;

public class ConcurrentBatchVulnerabilitiesChecker {

    /**
     * Supplies a fresh service for each batch task; the two keys are passed unchanged on every
     * service call.
     */
    LorlerixServiceFactory lorlerixServiceFactory;
    String apiKey;
    String userKey;

    public ConcurrentBatchVulnerabilitiesChecker(LorlerixServiceFactory lorlerixServiceFactory, String apiKey,
                                                 String userKey) {
        this.lorlerixServiceFactory = lorlerixServiceFactory;
        this.apiKey = apiKey;
        this.userKey = userKey;
    }

    /**
     * With max_deps_per_batch of 50 and 120 distinct dependencies, this makes three calls of 50,
     * 50 and 20. If any batch fails, the whole call throws and no partial result is returned.
     */
    public CheckVulnerabilitiesResult check(AgentProjectInfo agentProjectInfo, int max_deps_per_batch)
            throws WssServiceException, OrganizationEUANotEnabledException {
        Collection<DependencyInfo> dependencies = flatDependencyInfos(agentProjectInfo.getDependencies());
        Collection<List<DependencyInfo>> batches = breakIntoBatches(dependencies, max_deps_per_batch);
        Collection<CheckVulnerabilitiesResult> results = executeBatches(batches, agentProjectInfo);
        return aggregateResults(results);
    }

    /**
     * Recurses through the children depth first, so every node at any depth becomes one entry.
     * Because the result is a HashSet, copies that compare equal are kept once, and the iteration
     * order, and with it which dependencies share a batch, is not fixed.
     */
    private Collection<DependencyInfo> flatDependencyInfos(Collection<DependencyInfo> dependencies) {
        Collection<DependencyInfo> flat = new HashSet<>();
        for (DependencyInfo dependency : dependencies) {
            flat.add(cloneWithoutChildren(dependency));
            flat.addAll(flatDependencyInfos(dependency.getChildren()));
        }
        return flat;
    }

    private DependencyInfo cloneWithoutChildren(DependencyInfo dependency) {
        // The deep copy leaves the caller's tree intact. Clearing children on the copy means each
        // dependency is sent on its own rather than with its subtree again.
        DependencyInfo clone = FSAgentServer.clone(dependency);
        clone.setChildren(new ArrayList<>());
        return clone;
    }

    /**
     * A batch is closed as soon as the counter reaches the limit. With a limit of zero the counter
     * never matches after the increment, so everything lands in one batch; a negative limit makes
     * the ArrayList constructor throw.
     */
    private Collection<List<DependencyInfo>> breakIntoBatches(Collection<DependencyInfo> dependencies, int maxDepsPerBatch) {
        ArrayList<List<DependencyInfo>> lists = new ArrayList<>();
        ArrayList<DependencyInfo> currentBatch = new ArrayList<>(maxDepsPerBatch);
        int currentBatchCounter = 0;
        for (DependencyInfo dependencyInfo : dependencies) {
            currentBatch.add(dependencyInfo);
            ++currentBatchCounter;
            if (currentBatchCounter==maxDepsPerBatch) {
                lists.add(currentBatch);
                currentBatch=new ArrayList<>();
                currentBatchCounter=0;
            }
        }
        // After an exact multiple of the limit, the current batch is a fresh empty list and the
        // isEmpty test keeps it out. Otherwise the remainder becomes the last, shorter batch.
        if (!lists.contains(currentBatch) && !currentBatch.isEmpty()) {
            lists.add(currentBatch);
        }
        return lists;
    }

    private Collection<CheckVulnerabilitiesResult> executeBatches(Collection<List<DependencyInfo>> batches, AgentProjectInfo agentProjectInfo)
            throws WssServiceException, OrganizationEUANotEnabledException {
        // A cached pool starts a thread for each waiting task, so all batches can be in flight at
        // once.
        ExecutorService executorService = Executors.newCachedThreadPool();
        List<Future<CheckVulnerabilitiesResult>> results = batches.stream()
                .map(batch -> getFutureBatchResult(agentProjectInfo, batch))
                .map(executorService::submit)
                .collect(Collectors.toList());
        // The submitted batches still run; the pool's threads end once they are done.
        executorService.shutdown();
        return getResults(results);
    }

    private List<CheckVulnerabilitiesResult> getResults(List<Future<CheckVulnerabilitiesResult>> futures)
            throws WssServiceException, OrganizationEUANotEnabledException {
        List<CheckVulnerabilitiesResult> res = new ArrayList<>();
        // Futures are awaited in submission order. The first one that failed ends the loop by
        // throwing, and later results are dropped.
        for (Future<CheckVulnerabilitiesResult> future : futures) {
            res.add(getResult(future));
        }
        return res;
    }

    private CheckVulnerabilitiesResult getResult(Future<CheckVulnerabilitiesResult> future)
            throws WssServiceException, OrganizationEUANotEnabledException {
        try {
            return future.get();
        } catch (InterruptedException e) {
            throw new RuntimeException("Unexpected interruptedException was thrown while communicating with wss server", e);
        } catch (ExecutionException e) {
            // The message test comes first, so a WssServiceException carrying that message is
            // reported as OrganizationEUANotEnabledException. A null cause message compares
            // unequal and falls through to the next test.
            if (FSAgentServer.EUA_NOT_ENABLED_EXCEPTION_MESSAGE.equalsIgnoreCase(e.getCause().getMessage())) {
                throw new OrganizationEUANotEnabledException();
            } else if (e.getCause() instanceof WssServiceException) {
                throw (WssServiceException) e.getCause();
            } else {
                throw new RuntimeException("Unexpected exception stopped wss service communication", e.getCause());
            }
        }
    }

    private Callable<CheckVulnerabilitiesResult> getFutureBatchResult(AgentProjectInfo agentProjectInfo, List<DependencyInfo> deps) {
        return () -> {
            Collection<AgentProjectInfo> projects = new ArrayList<>();
            // Cloned on every call so that concurrent tasks never set dependencies on a shared
            // project object.
            AgentProjectInfo clone = FSAgentServer.clone(agentProjectInfo);
            clone.setDependencies(deps);
            projects.add(clone);
            // Each task gets a new service from the factory instead of sharing one instance.
            LorlerixService lorlerixService = lorlerixServiceFactory.create();
            return lorlerixService.checkVulnerabilities(apiKey, null, null, projects, userKey);
        };
    }

    private CheckVulnerabilitiesResult aggregateResults(Collection<CheckVulnerabilitiesResult> results) {
        // With no batches, for example an empty dependency tree, the result is an empty one.
        return results.stream().reduce(this::combineResults).orElseGet(CheckVulnerabilitiesResult::new);
    }

    /**
     * Only the SHA-1 map is carried into the combined result. A SHA-1 found in both inputs gets
     * both lists concatenated, duplicates included. The reduce applies this pairwise, so n batches
     * allocate n-1 intermediate results.
     */
    private CheckVulnerabilitiesResult combineResults(CheckVulnerabilitiesResult r1, CheckVulnerabilitiesResult r2) {
        CheckVulnerabilitiesResult res = new CheckVulnerabilitiesResult();
        HashMap<String, Collection<VulnerabilityInfo>> map = new HashMap<>();
        Map<String, Collection<VulnerabilityInfo>> map1 = r1.getSha1ToVulnerabilitiesMap();
        Map<String, Collection<VulnerabilityInfo>> map2 = r2.getSha1ToVulnerabilitiesMap();
        merge(map, map1);
        merge(map, map2);
        res.setSha1ToVulnerabilitiesMap(map);
        return res;
    }
    private void merge(Map<String, Collection<VulnerabilityInfo>> result, Map<String, Collection<VulnerabilityInfo>> map) {
        for (Map.Entry<String, Collection<VulnerabilityInfo>> entry : map.entrySet()) {
            if (!result.containsKey(entry.getKey())) {
                // A new ArrayList for each key means the inputs' own collections are never
                // appended to.
                result.put(entry.getKey(), new ArrayList<>());
            }
            result.get(entry.getKey()).addAll(entry.getValue());
        }
    }
}
