// Stand-in for IntelliJ IDEA: a method in the UAST tree.
package org.jetbrains.uast;

import com.intellij.psi.PsiMethod;

public interface UMethod {
    PsiMethod getJavaPsi();
}
