/*
 * Single shared holder that tells whether the code is running from a jar and keeps the folder
 * chosen for extracted files. Parser uses that folder to find javaScriptParser.js when
 * shouldExtract is true.
 */
package lorlerix.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;

public enum ExtractionHelper {
    INSTANCE;

    private Path extractionFolder;

    public boolean shouldExtract() throws URISyntaxException {
        File runningJar = getRunningJarPath();
        // Extraction happens only when running from a .jar whose name does not contain
        // "lorlerix-analysis-nodejs-ast".
        boolean shouldExtract = runningJar.exists() && runningJar.getName().toLowerCase().endsWith(".jar") && !(runningJar.getName().contains("lorlerix-analysis-nodejs-ast"));

        return shouldExtract;
    }

    public File getRunningJarPath() throws URISyntaxException {
       // Points at the jar file when run from a jar, or at the folder the classes were loaded from
       // otherwise.
       return new File(ExtractionHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    public Path getExtractionFolder() throws URISyntaxException, IOException {
        // Null until setExtractionFolder is called.
        return extractionFolder;
    }

    public void setExtractionFolder(Path extractionFolder) {
        this.extractionFolder = extractionFolder;
    }



}
