package unnamed;

import java.util.Collection;
import java.util.Map;

import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;

/**
 * Checks the vulnerable elements against the classes of the analysed code: a vulnerability none of whose classes is
 * there gets NO_ELEMENTS_IN_DATABASE, the others SUCCESS until the analysis finds otherwise. Holds the application's
 * scope file name, the work folder and the statuses.
 */
public final class ElementMatcher {

    public final String name;
    public final String path;
    public final Map<String, Map<String, VulnerabilityAnalysisResult.Status>> elementsByLibrary;

    public ElementMatcher(String scopeFile, String scopeFileAll, String workDir, Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statuses) {
        this.name = scopeFile;
        this.path = workDir;
        this.elementsByLibrary = statuses;
    }

    public static void matchVulnerableElements(ClassIndex index, AnalysisVulnerabilityElements elements, Map<String, Map<String, VulnerabilityAnalysisResult.Status>> statuses, Collection<String> reachableClasses) {
        ClassResolver resolver = new ClassResolver();
        for (Collection<AnalysisLibVulnerableElement> libraryElements : elements.getSha1ToElements().values()) {
            for (AnalysisLibVulnerableElement element : libraryElements) {
                boolean present = element.getElements().stream()
                        .anyMatch(e -> resolver.findClass(index, e.getElement().split(":")[0]) != null);
                VulnerabilityHelper.putStatus(element.getSha1(), present ? VulnerabilityAnalysisResult.Status.SUCCESS
                        : VulnerabilityAnalysisResult.Status.NO_ELEMENTS_IN_DATABASE, element.getVulnerability(), statuses);
            }
        }
    }
}
