// Stand-in for IntelliJ IDEA: JSDoc helpers.
package com.intellij.lang.javascript.documentation;

import com.intellij.psi.PsiElement;

public class JSDocumentationUtils {
    public static boolean isDeprecated(PsiElement element) {
        return false;
    }
}
