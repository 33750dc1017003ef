package unnamed;

import com.ibm.wala.core.util.strings.Atom;

/**
 * Stand-in for the call-graph engine's member name (a renamed engine API that can't be had here): a WALA Atom.
 */
public final class MemberName {

    final Atom atom;

    private MemberName(Atom atom) {
        this.atom = atom;
    }

    public static MemberName of(String name) {
        return new MemberName(Atom.findOrCreateUnicodeAtom(name));
    }
}
