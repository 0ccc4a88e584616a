// Stand-in for IntelliJ IDEA: the state carried through a resolve walk.
package com.intellij.psi;

public class ResolveState {
    private static final ResolveState INITIAL = new ResolveState();

    public static ResolveState initial() {
        return INITIAL;
    }
}
