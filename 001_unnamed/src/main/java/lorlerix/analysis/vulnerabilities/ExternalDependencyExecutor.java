package lorlerix.analysis.vulnerabilities;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

import unnamed.ExternalDependencyAnalysis;

import lorlerix.via.api.vulnerability.ExternalDependencyResult;

public class ExternalDependencyExecutor {

    public ExternalDependencyAnalysis externalDependencyAnalysis;

    public ExternalDependencyExecutor(String javascriptNodejsFolderPath, String outputPath, String serverUrl, Logger slf4jLogger) {
        this.externalDependencyAnalysis = new ExternalDependencyAnalysis(javascriptNodejsFolderPath, outputPath, serverUrl, slf4jLogger);
    }

    public ExternalDependencyResult getExternalDependencies() {

        // The analysis needs an existing folder
        File file;
        // The assignment inside the condition runs only when the path is non-empty, so file is set
        // before the exists and isDirectory checks use it.
        if (StringUtils.isEmpty(externalDependencyAnalysis.folderPath)
                || !(file = new File(externalDependencyAnalysis.folderPath)).exists() || !file.isDirectory()) {
            externalDependencyAnalysis.logger.info("Could not perform external dependency analysis, illegal folder path: {}", externalDependencyAnalysis.folderPath);
            // A null result means the analysis was skipped, not that no dependencies were found.
            return null;
        }
        // collectResults follows analyze, and the result is read only after both have run.
        externalDependencyAnalysis.analyze();
        externalDependencyAnalysis.collectResults();
        return externalDependencyAnalysis.result;
    }
}
