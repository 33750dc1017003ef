package unnamed;

/**
 * Stand-in for the call-graph engine's entry point of one method (a renamed engine API that can't be had here).
 */
public final class EntryClassWrapper extends EntryClassSource {

    public EntryClassWrapper(MethodNode method, ClassIndex index) {
        super(method, index);
    }
}
