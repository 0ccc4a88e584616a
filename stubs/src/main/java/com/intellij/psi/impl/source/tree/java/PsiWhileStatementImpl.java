// Stand-in for IntelliJ IDEA: a while statement's implementation.
package com.intellij.psi.impl.source.tree.java;

import com.intellij.psi.PsiWhileStatement;

public abstract class PsiWhileStatementImpl implements PsiWhileStatement {
}
