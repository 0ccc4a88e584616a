// Stand-in for IntelliJ IDEA: lambda helpers in Java PSI.
package com.intellij.psi;

/**
 * Each helper returns null or false, unlike IntelliJ.
 */
public class LambdaUtil {
    public static PsiMethod getFunctionalInterfaceMethod(PsiType functionalInterfaceType) {
        return null;
    }

    public static boolean processParentOverloads(PsiLambdaExpression lambda, java.util.function.Consumer<PsiType> consumer) {
        return false;
    }

    public static PsiType getLambdaParameterFromType(PsiType functionalInterfaceType, int parameterIndex) {
        return null;
    }
}
