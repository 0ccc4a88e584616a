// Stand-in for IntelliJ IDEA: a class completion item.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.psi.PsiClass;

public class JavaPsiClassReferenceElement extends LookupItem<Object> {
    private final String qualifiedName;

    public JavaPsiClassReferenceElement(PsiClass psiClass) {
        super(psiClass, psiClass.getName());
        qualifiedName = psiClass.getQualifiedName();
    }

    public String getQualifiedName() {
        return qualifiedName;
    }
}
