/*
 * Maps a PSI element to an XRefItem by letting ObrolinJavaElementVisitor visit it and returning
 * whatever result the visitor last stored. The private helper scans a declaration statement for
 * the variable whose name identifier is the given element, and builds an item from that variable's
 * type name after PsiUtils.eraseGenerics.
 */
package com.obrolin.intellij.xref.java;

import com.obrolin.intellij.psi.PsiUtils;
import com.obrolin.intellij.xref.XRefItem;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiVariable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaXRefResolver {

    /**
     * accept dispatches to the visit method that matches the element's PSI type, and the result
     * stays null if none of them sets it.
     */
    public static XRefItem resolve(@NotNull PsiElement element, Project project) {
        ObrolinJavaElementVisitor jev = new ObrolinJavaElementVisitor(project);
        element.accept(jev);
        return jev.result;
    }

    @Nullable
    private static XRefItem handleDeclarationStatement(@NotNull PsiDeclarationStatement pd, PsiElement element) {
        PsiElement[] items = pd.getDeclaredElements();
        for (PsiElement item : items) {
            if (item instanceof PsiVariable) {
                PsiVariable v = (PsiVariable) item;
                PsiIdentifier identifier = v.getNameIdentifier();
                // The identifier must equal the element itself, so only the variable's own name
                // matches, not some other part of the statement.
                if (identifier != null && identifier.equals(element)) {
                    String name = PsiUtils.eraseGenerics(v.getType().getCanonicalText());
                    // A null erased name skips this variable and the loop goes on to the next one.
                    if (name != null) {
                        return new XRefItem(name);
                    }
                }
            }
        }
        return null;
    }


}
