// Stand-in for IntelliJ IDEA: Java completion helpers.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

public class JavaCompletionUtil {
    public static boolean insertParentheses(InsertionContext context, LookupElement item, boolean overloadsMatter, boolean hasParams) {
        // Returns true without inserting any parentheses, unlike the platform.
        return true;
    }

    public static java.util.Set<com.intellij.psi.PsiType> getExpectedTypes(CompletionParameters parameters) {
        return null;
    }
}
