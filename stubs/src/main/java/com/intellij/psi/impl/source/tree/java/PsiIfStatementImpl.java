// Stand-in for IntelliJ IDEA: an if statement's implementation.
package com.intellij.psi.impl.source.tree.java;

import com.intellij.psi.PsiIfStatement;

public abstract class PsiIfStatementImpl implements PsiIfStatement {
}
