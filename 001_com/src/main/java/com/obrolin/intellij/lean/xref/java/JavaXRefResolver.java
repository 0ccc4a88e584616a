/*
 * Turns one PSI element into a cross-reference item, or null. Light elements go straight to
 * interface checks in resolveLightElement. Every other element is passed to a new
 * ObrolinJavaElementVisitor, and whatever that visitor last stored in its result field is
 * returned. An IncorrectOperationException yields null silently. Any other throwable is passed to
 * the shared exception handler and also yields null.
 */
package com.obrolin.intellij.lean.xref.java;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefItemBuilder;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.impl.light.LightElement;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaXRefResolver {

    @Nullable
    public static XRefItem resolve(@NotNull PsiElement psi) {
        XRefItem result = null;
        try {

            // Light elements skip the visitor's accept dispatch and are matched only by the
            // interfaces they implement.
            if (psi instanceof LightElement) {
                return resolveLightElement((LightElement) psi);
            }

            // The visitor has no error handler and identifier climbing is off, so a keyword
            // produces no message and an identifier yields an identifier item.
            ObrolinJavaElementVisitor obrolinElementVisitor = new ObrolinJavaElementVisitor();
            psi.accept(obrolinElementVisitor);
            result = obrolinElementVisitor.result;
        } catch (IncorrectOperationException e) {
            // do nothing
        } catch (Throwable t) {
            ObrolinUtils.handleException(t, "Error resolving element.");
        }
        return result;
    }

    /**
     * Checks run in the order variable, method, class, identifier, and the first interface that
     * matches wins. An element that matches none, or a variable whose type is null, gives null.
     */
    @Nullable
    private static XRefItem resolveLightElement(LightElement lightPsi) {
        XRefItem result = null;
        if (lightPsi instanceof PsiVariable) {
            PsiType psiType = ((PsiVariable) lightPsi).getType();
            if (psiType != null) {
                result = new XRefItemBuilder().withType(psiType).make();
            }
        } else if (lightPsi instanceof PsiMethod) {
            result = new XRefItemBuilder().withMethod((PsiMethod) lightPsi, true).make();
        } else if (lightPsi instanceof PsiClass) {
            result = new XRefItemBuilder().withClass((PsiClass) lightPsi).make();
        } else if (lightPsi instanceof PsiIdentifier) {
            result = new XRefItemBuilder().withIdentifier((PsiIdentifier) lightPsi).make();
        }
        return result;
    }
}
