// Stand-in for IntelliJ IDEA: class inheritance helpers.
package com.intellij.psi.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;

public class InheritanceUtil {
    public static boolean isInheritor(PsiClass aClass, String baseClassName) {
        if (aClass == null) return false;
        if (baseClassName.equals(aClass.getQualifiedName())) return true;
        for (PsiClassType[] types : new PsiClassType[][]{aClass.getExtendsListTypes(), aClass.getImplementsListTypes()}) {
            if (types == null) continue;
            for (PsiClassType type : types) {
                if (isInheritor(type.resolve(), baseClassName)) return true;
            }
        }
        return false;
    }
}
