// Stand-in for IntelliJ IDEA: an enum constant's body in Java PSI.
package com.intellij.psi;

public interface PsiEnumConstantInitializer extends PsiAnonymousClass {
}
