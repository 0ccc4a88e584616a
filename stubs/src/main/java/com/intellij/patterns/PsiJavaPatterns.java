// Stand-in for IntelliJ IDEA: patterns over Java PSI.
package com.intellij.patterns;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

public class PsiJavaPatterns extends StandardPatterns {
    public static PsiJavaElementPattern.Capture<PsiElement> psiElement() {
        return new PsiJavaElementPattern.Capture<>(PsiElement.class);
    }

    public static <T extends PsiElement> PsiJavaElementPattern.Capture<T> psiElement(Class<T> aClass) {
        return new PsiJavaElementPattern.Capture<>(aClass);
    }

    public static PsiJavaElementPattern.Capture<PsiElement> psiElement(IElementType type) {
        return psiElement().withElementType(type);
    }

    /**
     * Unlike IntelliJ, where psiMethod(), psiClass() and psiAnnotation() return dedicated pattern
     * classes with extra conditions, this stub returns a plain capture.
     */
    public static PsiJavaElementPattern.Capture<PsiMethod> psiMethod() {
        return psiElement(PsiMethod.class);
    }

    public static PsiJavaElementPattern.Capture<PsiElement> psiElement(Class<?>... classAlternatives) {
        return psiElement().with(new PatternCondition<PsiElement>("psiElement") {
            @Override
            public boolean accepts(PsiElement element, com.intellij.util.ProcessingContext context) {
                return PsiTreeUtil.instanceOf(element, classAlternatives);
            }
        });
    }

    public static PsiJavaElementPattern.Capture<PsiAnnotation> psiAnnotation() {
        return psiElement(PsiAnnotation.class);
    }

    public static PsiJavaElementPattern.Capture<PsiClass> psiClass() {
        return psiElement(PsiClass.class);
    }
}
