// Stand-in for IntelliJ IDEA: a mapping of type parameters to types.
package com.intellij.psi;

public interface PsiSubstitutor {
    PsiSubstitutor EMPTY = new PsiSubstitutor() {
    };

    default PsiSubstitutor putAll(PsiClass parentClass, PsiType[] mappings) {
        return this;
    }

    default PsiType substitute(PsiType type) {
        return type;
    }
}
