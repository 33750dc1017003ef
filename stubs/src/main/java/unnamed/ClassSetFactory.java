package unnamed;

import com.ibm.wala.ipa.cha.ClassHierarchyException;
import com.ibm.wala.ipa.cha.ClassHierarchyFactory;

import java.io.IOException;

/**
 * Stand-in for the call-graph engine's class index factory (a renamed engine API that can't be had here): builds WALA's
 * class hierarchy over a class set.
 */
public final class ClassSetFactory {

    private ClassSetFactory() {
    }

    public static ClassIndex create(ClassSet classSet) throws IOException {
        try {
            return new ClassIndex(ClassHierarchyFactory.make(classSet.scope));
        } catch (ClassHierarchyException e) {
            throw new IOException(e);
        }
    }
}
