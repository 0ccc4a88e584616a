/*
 * Holds the three trigger characters in two forms: a set that NewLineCompletion uses for its caret
 * check, and a PSI pattern that registers NewLineCompletionProvider for basic completion.
 */
package com.obrolin.intellij.lean.assistant.completion.local.newline;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.psi.PsiElement;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Registers nothing when ObrolinUtils.hasMultiplePlugins() is true. Otherwise it offers basic
 * completion inside a method, directly after one of the trigger characters.
 */
public class NewLineCompletionContributor extends CompletionContributor {

    private static final String[] PATTERN_CHARS_ARRAY = {";", "{", "}"};
    static final Set<String> PATTERNS_CHARS = new HashSet<>(Arrays.asList(PATTERN_CHARS_ARRAY));
    /**
     * Matches an element that sits inside a Java method and whose preceding leaf is ";", "{" or
     * "}"; this pattern and PATTERNS_CHARS agree because both come from PATTERN_CHARS_ARRAY.
     */
    public static final ElementPattern<PsiElement> NEW_LINE_PATTERN = PsiJavaPatterns.psiElement()
            .inside(PsiJavaPatterns.psiMethod())
            .and(PsiJavaPatterns.psiElement().afterLeaf(PATTERN_CHARS_ARRAY));

    public NewLineCompletionContributor() {
        if (ObrolinUtils.hasMultiplePlugins()) return;
        extend(CompletionType.BASIC, NEW_LINE_PATTERN, new NewLineCompletionProvider());
    }
 }
