/*
 * Underlines a resolvable method call when the project's AnnotationManager reports hits for its
 * resolved name, and attaches an intention that carries that name. The IDE calls annotate once per
 * element; it gives up early when annotations are turned off, when the element is not a method
 * call, or when name resolution fails or yields nothing. Only the called name is underlined when
 * it has a text range; otherwise the whole call is.
 */
package com.obrolin.intellij.annotation;

import com.obrolin.intellij.psi.NameResolver;
import com.obrolin.intellij.utils.ObrolinProperties;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReferenceExpression;

import org.jetbrains.annotations.NotNull;

class ObrolinAnnotator implements Annotator {

    @Override
    public void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {
        if (!ObrolinProperties.annotationsEnabled()) {
            return;
        }
        if (!(element instanceof PsiMethodCallExpression)) {
            return;
        }
        PsiMethodCallExpression methodCallExpression = (PsiMethodCallExpression) element;
        String resolvedName = null;
        try {
            resolvedName = NameResolver.handleMethodCallExpression(methodCallExpression);
        } catch (PsiInvalidElementAccessException exception) {
            return;
        }
        if (resolvedName == null) { // this is not a resolvable name
            return;
        }
        PsiElement target = methodCallExpression;
        PsiReferenceExpression referenceExpression = methodCallExpression.getMethodExpression();
        PsiElement nameElement = referenceExpression.getReferenceNameElement();
        // Without a name element or its range, the target stays the whole call expression.
        if ((nameElement != null) && (nameElement.getTextRange() != null)) {
            target = nameElement; // Name of the called entity
        }
        TextRange textRange = target.getTextRange();
        Project project = element.getManager().getProject();
        int hits = AnnotationManager.getInstance(project).getHitsForName(resolvedName);
        ObrolinUtils.LOG.info("annotator query:" + resolvedName + " hits=" + hits);
        // A count of zero or below leaves the call unmarked.
        if (hits > 0) {
            // No message text is given, so the annotation shows only as the underline and its fix.
            Annotation annotation = holder.createWeakWarningAnnotation(
                    textRange, null);

            // The shared Obrolin underline replaces the default weak-warning look.
            annotation.setEnforcedTextAttributes(AnnotationAttributes.getAttributes());
            annotation.registerFix(new ObrolinIntentionAction(resolvedName));
        }
    }

}
