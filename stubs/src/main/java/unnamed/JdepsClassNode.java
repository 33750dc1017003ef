package unnamed;

import com.ibm.wala.classLoader.Module;
import com.ibm.wala.classLoader.ShrikeClass;

/**
 * Stand-in for the call-graph engine's class node read from a class file (a renamed engine API that can't be had here):
 * a WALA ShrikeClass with the module (jar or folder) it came from, e.g. "JarFileModule:/abs/x.jar".
 */
public final class JdepsClassNode extends ClassNode {

    public final ModuleRef moduleRef;

    JdepsClassNode(ShrikeClass cls, ClassIndex index) {
        super(cls, index);
        moduleRef = new ModuleRef(new ModuleInfo(cls.getContainer()));
    }

    public static final class ModuleRef {
        public final ModuleInfo info;

        ModuleRef(ModuleInfo info) {
            this.info = info;
        }
    }

    public static final class ModuleInfo {
        private final Module module;

        ModuleInfo(Module module) {
            this.module = module;
        }

        public Module getModule() {
            return module;
        }
    }
}
