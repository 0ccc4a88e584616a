// Stand-in for IntelliJ IDEA: an anonymous class in Java PSI.
package com.intellij.psi;

public interface PsiAnonymousClass extends PsiClass {
}
