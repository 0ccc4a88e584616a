// Stand-in for IntelliJ IDEA: Java's name-suggestion contributor.
package com.intellij.codeInsight.completion;

import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;

public class JavaMemberNameCompletionContributor extends CompletionContributor {
    /**
     * Matches no element at all, unlike the platform's pattern.
     */
    public static final ElementPattern<PsiElement> INSIDE_TYPE_PARAMS_PATTERN = PlatformPatterns.psiElement().andNot(PlatformPatterns.psiElement());
}
