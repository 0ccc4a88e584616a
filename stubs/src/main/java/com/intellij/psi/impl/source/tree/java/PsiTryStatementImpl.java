// Stand-in for IntelliJ IDEA: a try statement's implementation.
package com.intellij.psi.impl.source.tree.java;

import com.intellij.psi.PsiTryStatement;

public abstract class PsiTryStatementImpl implements PsiTryStatement {
}
