// Stand-in for IntelliJ IDEA: lambda helpers in Java PSI.
package com.intellij.psi;

public class LambdaUtil {
    public static PsiMethod getFunctionalInterfaceMethod(PsiType functionalInterfaceType) {
        return null;
    }
}
