/*
 * Runs a script with arguments under the interpreter path held in the public pythonPath field,
 * which becomes the inherited interpreter.
 */
package unnamed;

public final class PythonScriptExecutor extends PythonExecutor {

    public String pythonPath = null;

    public final String runScript(String script, String args) {
        interpreter = pythonPath;
        return execute(String.format("%s %s", script, args));
    }
}
