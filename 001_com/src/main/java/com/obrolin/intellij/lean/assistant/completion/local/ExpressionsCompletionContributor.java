/*
 * Registers the completion providers for Java expressions: stories and expression providers at
 * assignment positions, then one provider per kind listed in PROVIDERS. The static block finishes
 * PROVIDERS at class initialization, before any constructor reads it, adding METHOD_PARAMETER for
 * generations below 5. When multiple plugins are present, the constructor registers nothing.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.completion.local.assignment.AssignmentCompletionHelper;
import com.obrolin.intellij.lean.assistant.completion.local.stories.StoriesCompletionProvider;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiElement;

import java.util.EnumSet;

public class ExpressionsCompletionContributor extends CompletionContributor {
    /**
     * A mutable EnumSet, because the static block below may add to it after initialization.
     */
    private static final EnumSet<ProviderKind> PROVIDERS = EnumSet.of(ProviderKind.CONDITION, ProviderKind.RETURN);

    /**
     * Matches the if, while and return keyword tokens.
     */
    static final ElementPattern<PsiElement> KEYWORDS_PATTERN = PsiJavaPatterns.or(
            PsiJavaPatterns.psiElement(JavaTokenType.IF_KEYWORD),
            PsiJavaPatterns.psiElement(JavaTokenType.WHILE_KEYWORD),
            PsiJavaPatterns.psiElement(JavaTokenType.RETURN_KEYWORD));

    static {
        if (ObrolinUtils.getGeneration() < 5) {
            PROVIDERS.add(ProviderKind.METHOD_PARAMETER);
        }
    }

    public ExpressionsCompletionContributor() {
        if (ObrolinUtils.hasMultiplePlugins()) {
            return;
        }

        // The stories provider, when permitted, is registered for the same pattern as the
        // expression provider, and before it.
        if (ObrolinUtils.isStoryAssignmentPermitted()) {
            //add completions based on Obrolin stories
            extend(ProviderKind.ASSIGNMENT.getCompletionType(), AssignmentCompletionHelper.INSTANCE.getAssignmentPattern(), new StoriesCompletionProvider(ProviderKind.ASSIGNMENT));
        }
        extend(ProviderKind.ASSIGNMENT.getCompletionType(), AssignmentCompletionHelper.INSTANCE.getAssignmentPattern(), new ExpressionsCompletionProvider());

        // add completions per provider kind
        addProviders();
    }

    /**
     * Each kind supplies its own place pattern. Any Throwable while creating or registering a
     * provider is logged, and only that kind is skipped, so the remaining kinds still register.
     */
    private void addProviders() {
        for (ProviderKind kind : PROVIDERS) {
            try {
                BaseCompletionProvider completionProvider = ProviderKindCreator.getProviderInstance(kind);
                ElementPattern<? extends PsiElement> placePattern = completionProvider.getPlacePattern();
                extend(kind.getCompletionType(), placePattern, completionProvider);
            } catch (Throwable e) {
                ObrolinUtils.LOG.warn("Failed to initialize provider" + (kind != null ? ": " + kind.name() : ""), e);
            }
        }
    }
}
