// Stand-in for IntelliJ IDEA: an expression in the UAST tree.
package org.jetbrains.uast;

import com.intellij.psi.PsiType;

public interface UExpression extends UElement {
    PsiType getExpressionType();
}
