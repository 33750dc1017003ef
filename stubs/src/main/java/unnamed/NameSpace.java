package unnamed;

import com.ibm.wala.types.ClassLoaderReference;

/**
 * Stand-in for the call-graph engine's loader names (a renamed engine API that can't be had here): WALA's Application and
 * Primordial class loaders.
 */
public final class NameSpace {

    public static final ClassLoaderReference APPLICATION = ClassLoaderReference.Application;
    public static final ClassLoaderReference ROOT = ClassLoaderReference.Primordial;

    private NameSpace() {
    }
}
