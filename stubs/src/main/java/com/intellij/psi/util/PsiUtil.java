// Stand-in for IntelliJ IDEA: Java PSI helpers.
package com.intellij.psi.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

public class PsiUtil {
    public static boolean isAccessible(PsiElement member, PsiElement place, PsiClass accessObjectClass) {
        return true;
    }
}
