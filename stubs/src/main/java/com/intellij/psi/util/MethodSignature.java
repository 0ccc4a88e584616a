// Stand-in for IntelliJ IDEA: a method's signature in Java PSI.
package com.intellij.psi.util;

import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeParameter;

public interface MethodSignature {
    PsiType[] getParameterTypes();

    PsiTypeParameter[] getTypeParameters();
}
