/*
 * Registers completion providers with the platform each time the contributor is constructed,
 * unless more than one plugin is detected, in which case it registers nothing. It first adds an
 * assignment provider tied to positions right after an "=" leaf, then one provider for each kind
 * in a static set. That set always holds the condition and return kinds, and gains
 * method-parameter once, at class load, when the persisted generation is below 5.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.lean.utils.ObrolinPersistentState;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiElement;

import java.util.EnumSet;

import static com.obrolin.intellij.lean.assistant.completion.local.ProviderKind.CONDITION;
import static com.obrolin.intellij.lean.assistant.completion.local.ProviderKind.METHOD_PARAMETER;
import static com.obrolin.intellij.lean.assistant.completion.local.ProviderKind.RETURN;
import static com.intellij.patterns.PsiJavaPatterns.or;
import static com.intellij.patterns.PsiJavaPatterns.psiElement;

/**
 * Registers the expression completion providers, starting with assignments.
 */
public class ExpressionsCompletionContributor extends CompletionContributor {
    /**
     * Kept as a mutable EnumSet so the static block below can add to it, and iteration follows
     * enum declaration order.
     */
    private static final EnumSet<ProviderKind> PROVIDERS = EnumSet.of(CONDITION, RETURN);

    static {
        // Method parameter completions are only registered here before generation 5.
        if (ObrolinPersistentState.getInstance().getState().getGeneration() < 5) {
            PROVIDERS.add(METHOD_PARAMETER);
        }
    }

    private static final String[] ASSIGNMENT_PATTERN_CHARS = {"="};

    /**
     * Matches a leaf that is an if, while or return keyword token; package-visible so other
     * classes in this package can use it.
     */
    static final ElementPattern<PsiElement> KEYWORDS_PATTERN = or(
            psiElement(JavaTokenType.IF_KEYWORD),
            psiElement(JavaTokenType.WHILE_KEYWORD),
            psiElement(JavaTokenType.RETURN_KEYWORD)
    );

    public ExpressionsCompletionContributor() {
        if (ObrolinUtils.hasMultiplePlugins()) {
            return;
        }
        // The assignment kind supplies only the completion type here; the place pattern and
        // provider instance are built directly, not taken from the kind.
        extend(ProviderKind.ASSIGNMENT.getCompletionType(), psiElement().afterLeaf(ASSIGNMENT_PATTERN_CHARS), new ExpressionsCompletionProvider());
        addProviders();
    }

    private void addProviders() {
        for (ProviderKind providerKind : PROVIDERS) {
            try {
                BaseCompletionProvider provider = providerKind.getProviderInstance();
                // Each provider supplies its own place pattern, so adding a kind to the set needs
                // no pattern here.
                extend(providerKind.getCompletionType(), provider.getPlacePattern(), provider);
            } catch (Throwable e) {
                // Throwable is caught per kind, so one provider failing to build or register
                // leaves the remaining kinds still registered.
                ObrolinUtils.LOG.warn("Failed to initialize provider" + (providerKind != null ? ": " + providerKind.name() : ""), e);
            }
        }
    }
}
