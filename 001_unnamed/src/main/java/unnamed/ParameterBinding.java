package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Binds the types of an argument to a parameter name of the invoked method.
 */
public final class ParameterBinding {

    /**
     * PythonLanguageAnalyzer stores the resolved owner method here, typed as ARType.
     */
    public final ARType method;
    public final String parameter;
    public final Set<ARType> types;

    public ParameterBinding(ARType method, String parameter, Set<ARType> types) {
        this.method = method;
        this.parameter = parameter;
        // The set is stored as given.
        this.types = types;
    }
}
