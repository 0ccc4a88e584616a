// Stand-in for IntelliJ IDEA: a contributor of module references (extension point JavaScript.moduleReferenceContributor).
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;

public abstract class JSDefaultModuleReferenceContributor {
    protected abstract PsiReference[] getReferences(PsiElement host, PsiReferenceProvider provider, String value, int offset, boolean useAMD, String providerId);

    public abstract int getDefaultWeight();

    public boolean isApplicable(PsiElement host) {
        return true;
    }
}
