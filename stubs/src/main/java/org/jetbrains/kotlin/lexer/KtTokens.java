// Stand-in for IntelliJ IDEA (Kotlin plug-in): Kotlin's tokens.
package org.jetbrains.kotlin.lexer;

import com.intellij.psi.tree.IElementType;

public interface KtTokens {
    IElementType EQ = new IElementType("EQ");
}
