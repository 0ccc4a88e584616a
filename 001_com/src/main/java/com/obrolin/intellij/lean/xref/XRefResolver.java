/*
 * Hands a PSI element to a language-specific cross-reference resolver; only Java elements are
 * resolved, and null or any other language yields null.
 */
package com.obrolin.intellij.lean.xref;

import com.obrolin.intellij.lean.xref.java.JavaXRefResolver;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.psi.PsiElement;

public interface XRefResolver {

    static XRefItem resolve(PsiElement psiElement) {
        if (psiElement == null)
            return null;

        if (psiElement.getLanguage() == JavaLanguage.INSTANCE) {
            return JavaXRefResolver.resolve(psiElement);
        }
        return null;
    }
}
