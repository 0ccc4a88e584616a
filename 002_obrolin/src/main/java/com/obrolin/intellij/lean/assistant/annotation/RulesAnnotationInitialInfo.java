/*
 * Pairs the sanitized copy of a file with a map from each sanitized element's integer identifier
 * back to the original PSI element, so that rule results keyed by identifier can be placed on the
 * real source.
 */
package com.obrolin.intellij.lean.assistant.annotation;

import com.obrolin.intellij.lean.psi.sanitized.SanitizedFile;
import com.intellij.psi.PsiElement;

import java.util.Map;

public class RulesAnnotationInitialInfo {
    private final SanitizedFile sanitizedFile;
    private final Map<Integer, PsiElement> sanitizedIdentifierToOriginalElementsMapping;

    public RulesAnnotationInitialInfo(SanitizedFile sanitizedFile, Map<Integer, PsiElement> sanitizedToOriginalElementsMapping) {
        this.sanitizedFile = sanitizedFile;
        this.sanitizedIdentifierToOriginalElementsMapping = sanitizedToOriginalElementsMapping;
    }

    public SanitizedFile getSanitizedFile() {
        return sanitizedFile;
    }

    public Map<Integer, PsiElement> getSanitizedIdentifierToOriginalElementsMapping() {
        return sanitizedIdentifierToOriginalElementsMapping;
    }
}
