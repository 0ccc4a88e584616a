// Stand-in for IntelliJ IDEA: UAST declaration helpers.
package org.jetbrains.uast;

import com.intellij.psi.PsiElement;

public class UDeclarationKt {
    public static PsiElement getAnchorPsi(UMethod declaration) {
        return declaration.getJavaPsi();
    }
}
