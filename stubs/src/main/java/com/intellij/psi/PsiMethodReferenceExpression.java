// Stand-in for IntelliJ IDEA: a method reference (Type::method) in Java PSI.
package com.intellij.psi;

public interface PsiMethodReferenceExpression extends PsiReferenceExpression {
}
