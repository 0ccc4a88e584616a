/*
 * Resolves a Java PSI element into an XRefItem. Light elements, which are synthetic PSI not backed
 * by source text, are matched by their interface type and built directly. Any other element is
 * visited by a default ObrolinJavaElementVisitor, and whatever that visitor stored in its result
 * is returned, which is null if no visit method set it.
 */
package com.obrolin.intellij.lean.xref.java;

import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefItemBuilder;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.impl.light.LightElement;

import org.jetbrains.annotations.NotNull;

public class JavaXRefResolver {

    public static XRefItem resolve(@NotNull PsiElement element) {
        XRefItem result;
        if (element instanceof LightElement) {
            return resolveLightElement((LightElement) element);
        }
        // The visitor has no error handler and climbUpFromIdentifier is false. Keywords therefore
        // produce no message, and identifiers produce items that carry only their text.
        ObrolinJavaElementVisitor visitor = new ObrolinJavaElementVisitor();
        element.accept(visitor);
        result = visitor.result;

        return result;
    }

    /**
     * Checks run in order: variable, then method, then class, then identifier. Any other light
     * element, and a variable whose type is null, returns null. Methods are built with their
     * parameter list extracted.
     */
    private static XRefItem resolveLightElement(LightElement lightElement) {
        XRefItem result = null;
        if (lightElement instanceof PsiVariable) {
            PsiType type = ((PsiVariable) lightElement).getType();
            if (type != null) {
                result = new XRefItemBuilder().withType(type).make();
            }
        } else if (lightElement instanceof PsiMethod) {
            result = new XRefItemBuilder().withMethod((PsiMethod) lightElement, true).make();
        } else if (lightElement instanceof PsiClass) {
            result = new XRefItemBuilder().withClass((PsiClass) lightElement).make();
        } else if (lightElement instanceof PsiIdentifier) {
            result = new XRefItemBuilder().withIdentifier((PsiIdentifier) lightElement).make();
        }
        return result;
    }
}
