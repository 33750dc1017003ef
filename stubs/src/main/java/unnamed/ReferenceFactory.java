package unnamed;

import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.TypeName;
import com.ibm.wala.types.TypeReference;

/**
 * Stand-in for the call-graph engine's type reference factory (a renamed engine API that can't be had here): WALA's
 * TypeReference.findOrCreate and its java.lang.Class type.
 */
public final class ReferenceFactory {

    public static final Reference classType = new Reference(TypeReference.JavaLangClass);
    public static final Reference REFERENCE_KIND = classType;

    private ReferenceFactory() {
    }

    public static Reference create(ClassLoaderReference space, TypeName name) {
        return new Reference(TypeReference.findOrCreate(space, name));
    }

    public static Reference typeOf(ClassLoaderReference space, String name) {
        return new Reference(TypeReference.findOrCreate(space, name));
    }

    public static Reference fromClassName(ClassLoaderReference loader, String name) {
        return typeOf(loader, name);
    }
}
