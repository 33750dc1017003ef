/*
 * Runs a JavaScript dependency analysis over a Node.js project folder and returns the result. The
 * constructor builds the analyzer once. getExternalDependencies checks the folder, then extracts
 * the module, runs the analysis and reads the result, in that order.
 */
package lorlerix.analysis.vulnerabilities;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

import unnamed.JsDependencyAnalyzer;

import lorlerix.via.api.vulnerability.ExternalDependencyResult;

public class ExternalDependencyExecutor {

    public JsDependencyAnalyzer externalDependencyAnalysis;

    public ExternalDependencyExecutor(String javascriptNodejsFolderPath, String outputPath, String serverUrl, Logger slf4jLogger) {
        // The analyzer gets the folder path, "node_modules", ".js" and the logger.
        this.externalDependencyAnalysis = new JsDependencyAnalyzer(javascriptNodejsFolderPath, "node_modules", ".js", slf4jLogger);
    }

    public ExternalDependencyResult getExternalDependencies() {

        // The analysis needs an existing folder
        File file;
        // StringUtils.isEmpty covers null and empty paths. Short-circuiting means the File is only
        // built for a non-empty path, and isDirectory is only checked once the path exists. Each
        // failure returns null.
        if (StringUtils.isEmpty(externalDependencyAnalysis.rootPath)
                || !(file = new File(externalDependencyAnalysis.rootPath)).exists() || !file.isDirectory()) {
            externalDependencyAnalysis.logger.info("Could not perform external dependency analysis, illegal folder path: {}", externalDependencyAnalysis.rootPath);
            return null;
        }
        // The parser script is extracted first, and the result is read only after the analysis has run.
        externalDependencyAnalysis.extractJsModule();
        externalDependencyAnalysis.analyze();
        return externalDependencyAnalysis.result;
    }
}
