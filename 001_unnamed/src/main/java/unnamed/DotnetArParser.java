/*
 * Supplies the .NET front end for the analyzer. createFile runs a dotnet project as a child
 * process in a fixed directory and turns its standard output, a JSON document, into an ARFile with
 * the inherited gson. processType then marks constructors in the resulting types.
 */
package unnamed;

import java.io.File;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

public final class DotnetArParser extends AnalyzerConfigs {

    @Override
    public final void processType(ARType type) {

        // In every descendant class, direct methods named like the class are flagged as
        // constructors, e.g. method Foo inside class Foo.
        type.getDescendants()
                .forEach(node -> {
                    if (node instanceof ARClass) {
                        ARClass arClass = (ARClass) node;

                        arClass.getDirectSubtypes().forEach(subtype -> {
                            if (subtype instanceof ARMethod && subtype.getName().equals(arClass.getName())) {
                                ((ARMethod) subtype).setConstructor(true);
                            }
                        });
                    }
                });
    }

    @Override
    public final ARFile createFile(String filename, String packageName, File packageFile) {
        // Run the .NET parser
        ProcessRunner runner = new ProcessRunner(ProjectPaths.resolve("../../dotNet/DotnetPrioritize/PrioritizeArParser"), packageName, filename);

        String[] baseCommand = {
                "dotnet",
                "run",
        };

        // Builds dotnet run followed by the runner's arguments, package name then filename;
        // ProcessRunner has already dropped null values.
        String[] fullCommand = new String[baseCommand.length + runner.args.length];
        System.arraycopy(baseCommand, 0, fullCommand, 0, baseCommand.length);
        System.arraycopy(runner.args, 0, fullCommand, baseCommand.length, runner.args.length);

        // Output lines are joined without separators and stderr is discarded, so the parse relies
        // on stdout holding only the JSON.
        String output = runner.run(fullCommand);

        // Convert JSON to ARs
        return gson.fromJson(output, ARFile.class);
    }
}
