/*
 * Collects, for each original PsiElement, the rule hits that doAnnotate resolved; adding an
 * element again replaces its earlier array, since the map is keyed by element.
 */
package com.obrolin.intellij.lean.assistant.annotation;

import com.intellij.psi.PsiElement;

import java.util.HashMap;
import java.util.Map;

public class RulesAnnotationResults {
    private final Map<PsiElement, RuleAnnotationData[]> results = new HashMap<>();

    public void addResult(PsiElement element, RuleAnnotationData[] datas) {
        results.put(element, datas);
    }

    public Map<PsiElement, RuleAnnotationData[]> getResults() {
        return results;
    }
}
