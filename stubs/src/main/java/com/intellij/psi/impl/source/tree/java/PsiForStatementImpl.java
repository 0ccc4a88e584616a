// Stand-in for IntelliJ IDEA: a for statement's implementation.
package com.intellij.psi.impl.source.tree.java;

import com.intellij.psi.PsiForStatement;

public abstract class PsiForStatementImpl implements PsiForStatement {
}
