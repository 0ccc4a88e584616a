// Stand-in for IntelliJ IDEA: an expression statement's implementation.
package com.intellij.psi.impl.source.tree.java;

import com.intellij.psi.PsiExpressionStatement;

public abstract class PsiExpressionStatementImpl implements PsiExpressionStatement {
}
