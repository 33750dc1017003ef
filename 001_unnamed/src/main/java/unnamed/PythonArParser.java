package unnamed;

import java.io.File;
import java.nio.file.Paths;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * The Python parser: runs the project's AR exporter script with python3 on a file and reads the
 * JSON it prints.
 */
public final class PythonArParser extends AnalyzerConfigs {

    private final File installDir;

    public PythonArParser(File installDir) {
        this.installDir = installDir;
    }

    /**
     * Marks __init__ declared directly in a class as its constructor.
     */
    @Override
    protected void processType(ARType file) {
        file.getDescendants().forEach(node -> {
            // Only an __init__ whose parent is a class counts. An __init__ nested deeper stays a
            // plain method.
            if (node instanceof ARMethod && node.getParent() instanceof ARClass && "__init__".equals(((ARMethod) node).getName())) {
                ((ARMethod) node).setConstructor(true);
            }
        });
    }

    /**
     * Runs sources/ar/ar_exporter.py under scriptDir, or under the install folder when scriptDir
     * is null; importsFile is handed on to the script.
     */
    @Override
    protected ARFile createFile(String filepath, String importsFile, File scriptDir) {
        File dir = scriptDir != null ? scriptDir : installDir;
        String script = Paths.get(dir.getPath(), "sources", "ar", "ar_exporter.py").toString();
        // Set on every call, so the shared executor always runs python3.
        scriptExecutor.pythonPath = "python3";
        // The JSON the script prints is read as one ARFile.
        return gson.fromJson(scriptExecutor.runScript(script, filepath + " " + importsFile), ARFile.class);
    }
}
