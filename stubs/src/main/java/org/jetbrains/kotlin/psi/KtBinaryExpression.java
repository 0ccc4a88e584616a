// Stand-in for IntelliJ IDEA (Kotlin plug-in): a binary expression (a = b, a + b, ...).
package org.jetbrains.kotlin.psi;

import com.intellij.psi.tree.IElementType;

public interface KtBinaryExpression extends KtElement {
    IElementType getOperationToken();
}
