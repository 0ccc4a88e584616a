/*
 * Registers `TypeParameterCompletionProvider` for basic completion at any element inside a
 * reference parameter list, meaning between the angle brackets of type arguments. Registration
 * happens once, in the constructor, and only if the feature flag is on at that moment, so turning
 * the flag on later does not register it.
 */
package com.obrolin.intellij.lean.assistant.completion.local.typeParameter;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceParameterList;

public class TypeParameterCompletionContributor extends CompletionContributor {
    static final ElementPattern<PsiElement> VALID_POSITION_PATTERN = PsiJavaPatterns.psiElement().inside(PsiJavaPatterns.psiElement(PsiReferenceParameterList.class));

    public TypeParameterCompletionContributor() {
        if (ObrolinUtils.isTypeParameterCompletionsActive()) {
            extend(CompletionType.BASIC, VALID_POSITION_PATTERN, new TypeParameterCompletionProvider());
        }
    }
}
