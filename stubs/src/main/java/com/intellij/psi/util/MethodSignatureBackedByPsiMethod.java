// Stand-in for IntelliJ IDEA: a method signature taken from a PSI method.
package com.intellij.psi.util;

import com.intellij.psi.PsiMethod;

public interface MethodSignatureBackedByPsiMethod extends MethodSignature {
    PsiMethod getMethod();
}
