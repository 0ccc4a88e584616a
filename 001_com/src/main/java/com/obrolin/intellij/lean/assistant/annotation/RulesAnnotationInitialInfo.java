/*
 * Immutable pair that collectInformation hands to doAnnotate. It holds the sanitized copy of the
 * file that is sent to the backend, and a map from each sanitized instance identifier to the
 * PsiElement in the real file, so backend results keyed by identifier land on editor elements.
 */
package com.obrolin.intellij.lean.assistant.annotation;

import com.obrolin.intellij.lean.psi.sanitized.SanitizedFile;
import com.intellij.psi.PsiElement;

import java.util.Map;

public class RulesAnnotationInitialInfo {
    private final SanitizedFile sanitizedFile;
    private final Map<Integer, PsiElement> sanitizedIdentifierToOriginalElementsMapping;

    public RulesAnnotationInitialInfo(SanitizedFile sanitizedFile,
                               Map<Integer, PsiElement> sanitizedIdentifierToOriginalElementsMapping) {
        this.sanitizedFile = sanitizedFile;
        this.sanitizedIdentifierToOriginalElementsMapping = sanitizedIdentifierToOriginalElementsMapping;
    }

    public SanitizedFile getSanitizedFile() {
        return sanitizedFile;
    }

    public Map<Integer, PsiElement> getSanitizedIdentifierToOriginalElementsMapping() {
        return sanitizedIdentifierToOriginalElementsMapping;
    }
}
