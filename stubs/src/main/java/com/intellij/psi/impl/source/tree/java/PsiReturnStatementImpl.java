// Stand-in for IntelliJ IDEA: a return statement's implementation.
package com.intellij.psi.impl.source.tree.java;

import com.intellij.psi.PsiReturnStatement;

public abstract class PsiReturnStatementImpl implements PsiReturnStatement {
}
