package unnamed;

import com.ibm.wala.core.util.strings.StringStuff;
import com.ibm.wala.types.TypeName;

/**
 * Stand-in for the call-graph engine's type-name helper (a renamed engine API that can't be had here): a dotted class name
 * ("a.b.C") as WALA's TypeName ("La/b/C").
 */
public final class Descriptor {

    private Descriptor() {
    }

    public static TypeName of(String dottedName) {
        return TypeName.string2TypeName(toClassName(dottedName));
    }

    public static String toClassName(String dottedName) {
        return StringStuff.deployment2CanonicalTypeString(dottedName);
    }
}
