// Stand-in for IntelliJ IDEA: a local variable in Java PSI.
package com.intellij.psi;

public interface PsiLocalVariable extends PsiVariable {

    PsiExpression getInitializer();
}
