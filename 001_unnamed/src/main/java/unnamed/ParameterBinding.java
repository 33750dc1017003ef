package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Binds the types of an argument to a parameter name of the invoked method.
 */
public final class ParameterBinding {

    public final ARType first;
    public final String second;
    public final Set<ARType> third;

    public ParameterBinding(ARType method, String parameter, Set<ARType> types) {
        this.first = method;
        this.second = parameter;
        this.third = types;
    }
}
