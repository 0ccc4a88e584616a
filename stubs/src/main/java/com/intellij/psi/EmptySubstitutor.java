// Stand-in for IntelliJ IDEA: the substitutor that substitutes nothing.
package com.intellij.psi;

import java.util.Map;

public abstract class EmptySubstitutor implements PsiSubstitutor {
    public static PsiSubstitutor getInstance() {
        return PsiSubstitutor.EMPTY;
    }
}
