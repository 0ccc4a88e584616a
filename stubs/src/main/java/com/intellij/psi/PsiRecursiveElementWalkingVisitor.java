// Stand-in for IntelliJ IDEA: a visitor walking a PSI tree, children first.
package com.intellij.psi;

public abstract class PsiRecursiveElementWalkingVisitor extends PsiElementVisitor {
}
