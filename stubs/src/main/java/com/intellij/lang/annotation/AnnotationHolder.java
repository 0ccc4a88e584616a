// Stand-in for IntelliJ IDEA: the sink of an annotator's annotations.
package com.intellij.lang.annotation;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public interface AnnotationHolder {
    Annotation createInfoAnnotation(PsiElement element, String message);

    Annotation createWarningAnnotation(PsiElement element, String message);

    Annotation createErrorAnnotation(PsiElement element, String message);

    /**
     * Returns an annotation the holder never records, unlike IntelliJ's.
     */
    default Annotation createWeakWarningAnnotation(TextRange range, String message) {
        return new Annotation();
    }
}
