// Stand-in for IntelliJ IDEA: finds the JavaScript dialect of an element.
package com.intellij.lang.javascript;

import com.intellij.psi.PsiElement;

public class DialectDetector {
    public static JSLanguageDialect languageDialectOfElement(PsiElement element) {
        return element.getLanguage() instanceof JSLanguageDialect ? (JSLanguageDialect) element.getLanguage() : null;
    }
}
