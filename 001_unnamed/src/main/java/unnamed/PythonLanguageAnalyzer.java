/*
 * Python type analysis: files are parsed through the given parser with the project root, getFiles
 * offers no globally visible files, and resolveInvocation maps the argument type sets onto
 * parameter names of the invoked method.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;

/**
 * The type analysis of Python: files come from the Python parser, arguments bind as Python binds
 * them.
 */
public final class PythonLanguageAnalyzer extends LanguageAnalyzer {

    private final String root;
    private final AnalyzerConfigs parser;

    PythonLanguageAnalyzer(String root, InvocationFilter filter, AnalyzerConfigs parser) {
        super(filter);
        this.root = root;
        this.parser = parser;
    }

    @Override
    public Set<ARFile> getFiles() {
        return Collections.emptySet();
    }

    @Override
    public ARFile parseFile(String filepath) throws FileLoadException {
        return parser.parseFile(filepath, root, null);
    }

    /**
     * A leading receiver binds to parameter 0, positional arguments follow in order, keyword
     * arguments bind by name; unpacked and surplus arguments go to *varargs, unknown keywords to
     * **kwargs.
     */
    @Override
    public List<ParameterBinding> resolveInvocation(ARMethod method, MethodInvocation invocation, List<Set<ARType>> types) {
        // For a bound method the parameter list and the owner named in each binding are those of
        // the underlying invoked method.
        ARMethod owner = method instanceof BoundedMethod ? ((BoundedMethod) method).getInvoked() : method;
        List<String> parameters = owner.getParameters();
        List<ParameterBinding> bindings = new ArrayList<>();
        // types holds one set per argument preceded by any receiver sets; for example, 3 sets for
        // 2 arguments give receivers = 1, so argument i reads types[i + 1].
        int receivers = types.size() - invocation.getArguments().size();
        int next = 0;
        // Only types[0] is bound as the receiver even when receivers exceeds 1, and it is dropped
        // if the method has no parameters.
        if (receivers > 0 && !parameters.isEmpty()) {
            bindings.add(new ParameterBinding(owner, parameters.get(next++), types.get(0)));
        }
        for (int i = 0; i < invocation.getArguments().size(); i++) {
            // Keywords line up with arguments by index; a null or missing entry marks a positional
            // argument.
            String keyword = i < invocation.getKeywords().size() ? invocation.getKeywords().get(i) : null;
            String parameter;
            if (keyword != null) {
                // A keyword not among the parameters goes to the **kwargs name, which may be null.
                parameter = parameters.contains(keyword) ? keyword : owner.getKwargs();
            } else if (invocation.getArguments().get(i) instanceof UnpackArgument || next >= parameters.size()) {
                parameter = owner.getVarargs();
            } else {
                parameter = parameters.get(next++);
            }
            // A null name, when there is no *varargs or **kwargs to take the argument, leaves that
            // argument unbound.
            if (parameter != null) {
                bindings.add(new ParameterBinding(owner, parameter, types.get(i + receivers)));
            }
        }
        return bindings;
    }
}
