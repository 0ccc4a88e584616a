// Stand-in for IntelliJ IDEA: a "new" expression in Java PSI.
package com.intellij.psi;

public interface PsiNewExpression extends PsiCallExpression {
    PsiJavaCodeReferenceElement getClassReference();

    PsiJavaCodeReferenceElement getClassOrAnonymousClassReference();

    PsiMethod resolveConstructor();
}
