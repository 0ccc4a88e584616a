/*
 * Collects, for each original PSI element, the rules to annotate it with; adding the same element
 * again replaces its earlier array.
 */
package com.obrolin.intellij.lean.assistant.annotation;

import com.intellij.psi.PsiElement;

import java.util.HashMap;
import java.util.Map;

public class RulesAnnotationResults {
    private final Map<PsiElement, RuleAnnotationData[]> results = new HashMap<>();

    public void addResult(PsiElement key, RuleAnnotationData[] rules) {
        results.put(key, rules);
    }

    public Map<PsiElement, RuleAnnotationData[]> getResults() {
        return results;
    }
}
