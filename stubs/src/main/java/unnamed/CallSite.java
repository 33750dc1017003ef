package unnamed;

import com.ibm.wala.classLoader.CallSiteReference;

/**
 * Stand-in for the call-graph engine's call site (a renamed engine API that can't be had here): a WALA CallSiteReference, its target and the
 * target's name.
 */
public final class CallSite {

    final CallSiteReference site;
    public final MethodReference reference;
    public final String name;

    CallSite(CallSiteReference site) {
        this.site = site;
        this.reference = new MethodReference(site.getDeclaredTarget());
        this.name = site.getDeclaredTarget().getName().toString();
    }
}
