/*
 * Enumerates completion situations, each with an optional provider class and the IntelliJ
 * completion type it runs under. It classifies PSI elements into a kind and maps each kind to a
 * hint or popup presentation.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReturnStatement;

import org.jetbrains.annotations.NotNull;

public enum ProviderKind {
    ASSIGNMENT(null, CompletionType.BASIC),
    CONDITION(ConditionCompletionProvider.class, CompletionType.SMART),
    METHOD(null, CompletionType.BASIC),
    NEW_LINE(null, CompletionType.BASIC),
    METHOD_PARAMETER(MethodParametersCompletionProvider.class, CompletionType.BASIC),
    RETURN(ReturnCompletionProvider.class, CompletionType.BASIC);

    /**
     * This is null for the assignment, method and new-line kinds.
     */
    private Class<? extends BaseCompletionProvider> providerCls;
    private CompletionType completionType;

    ProviderKind(Class<? extends BaseCompletionProvider> providerCls, CompletionType completionType) {
        this.providerCls = providerCls;
        this.completionType = completionType;
    }

    /**
     * Instantiates the provider reflectively through its no-argument constructor and tags the new
     * instance with this kind.
     */
    BaseCompletionProvider getProviderInstance() throws IllegalAccessException, InstantiationException {
        BaseCompletionProvider providerInstance = providerCls.newInstance();
        providerInstance.setProviderKind(this);
        return providerInstance;
    }

    public CompletionType getCompletionType() {
        return completionType;
    }

    @NotNull
    static ProviderKind valueOf(@NotNull PsiElement element) {
        ProviderKind subKind = ASSIGNMENT;
        if( SentenceCompletion.INSTANCE.isElementWithCondition(element))
            subKind = CONDITION;
        else if (element instanceof PsiCallExpression) // method calls as well as new expressions
            subKind = METHOD_PARAMETER;
        else if (element instanceof PsiReturnStatement)
            subKind = RETURN;
        ProviderKind kind = subKind;
        return kind;
    }

    enum SuggestionType{ NONE, HINT, POPUP }

    /**
     * Returns NONE when nothing should be invoked, HINT for conditions and POPUP for every other
     * kind.
     */
    SuggestionType toSuggestionType(boolean shouldInvoke) {
        if(!shouldInvoke) return SuggestionType.NONE;
        if( this == CONDITION )
            return SuggestionType.HINT;
        else
            return SuggestionType.POPUP;
    }
}
