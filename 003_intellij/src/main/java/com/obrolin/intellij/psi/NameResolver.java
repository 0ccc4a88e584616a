package com.obrolin.intellij.psi;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NameResolver {

    /**
     * The called method as "pkg.Class.method", e.g. "java.util.List.add"; null when the call does
     * not resolve to a method of a named class.
     */
    @Nullable
    public static String handleMethodCallExpression(@NotNull PsiMethodCallExpression call) {
        PsiMethod method = call.resolveMethod();
        PsiClass aClass = method == null ? null : method.getContainingClass();
        String className = aClass == null ? null : PsiUtils.eraseGenerics(aClass.getQualifiedName());
        return className == null ? null : className + "." + method.getName();
    }
}
