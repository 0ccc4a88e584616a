// Stand-in for IntelliJ IDEA: a pattern over Java PSI elements.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;

public class PsiJavaElementPattern<T extends PsiElement, Self extends PsiJavaElementPattern<T, Self>> extends PsiElementPattern<T, Self> {
    protected PsiJavaElementPattern(Class<T> aClass) {
        super(aClass);
    }

    // Accepts an instance of the class that meets every added condition.
    public static class Capture<T extends PsiElement> extends PsiJavaElementPattern<T, Capture<T>> {
        public Capture(Class<T> aClass) {
            super(aClass);
        }
    }
}
