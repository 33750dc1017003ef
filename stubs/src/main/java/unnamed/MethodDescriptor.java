package unnamed;

import com.ibm.wala.classLoader.Language;
import com.ibm.wala.types.Descriptor;

/**
 * Stand-in for the call-graph engine's method descriptor (a renamed engine API that can't be had here): a WALA Descriptor.
 */
public final class MethodDescriptor {

    final Descriptor descriptor;

    private MethodDescriptor(Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    public static MethodDescriptor of(String descriptor) {
        return new MethodDescriptor(Descriptor.findOrCreateUTF8(Language.JAVA, descriptor));
    }
}
