// Stand-in for IntelliJ IDEA: a visitor walking a PSI tree.
package com.intellij.psi;

public abstract class PsiRecursiveElementVisitor extends PsiElementVisitor {
}
