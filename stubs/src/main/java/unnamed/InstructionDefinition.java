package unnamed;

import com.ibm.wala.classLoader.CallSiteReference;

/**
 * Stand-in for the call-graph engine's call site in generated code (a renamed engine API that can't be had here): a WALA CallSiteReference.
 */
public final class InstructionDefinition {

    final CallSiteReference site;

    InstructionDefinition(CallSiteReference site) {
        this.site = site;
    }
}
