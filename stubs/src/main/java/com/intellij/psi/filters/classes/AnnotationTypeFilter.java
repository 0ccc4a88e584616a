// Stand-in for IntelliJ IDEA: accepts annotation types.
package com.intellij.psi.filters.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

public class AnnotationTypeFilter {
    public boolean isAcceptable(Object element, PsiElement context) {
        return element instanceof PsiClass && ((PsiClass) element).isAnnotationType();
    }
}
