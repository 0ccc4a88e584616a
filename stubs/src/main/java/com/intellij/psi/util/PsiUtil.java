// Stand-in for IntelliJ IDEA: Java PSI helpers.
package com.intellij.psi.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

/**
 * isAccessible and isLanguageLevel5OrHigher always give true here, without IntelliJ's access and
 * language-level checks.
 */
public class PsiUtil {
    public static boolean isAccessible(PsiElement member, PsiElement place, PsiClass accessObjectClass) {
        return true;
    }

    public static com.intellij.psi.PsiElement getVariableCodeBlock(com.intellij.psi.PsiVariable variable, com.intellij.psi.PsiElement context) {
        return com.intellij.psi.util.PsiTreeUtil.getParentOfType(variable, com.intellij.psi.PsiCodeBlock.class);
    }

    public static boolean isLanguageLevel5OrHigher(com.intellij.psi.PsiElement element) {
        return true;
    }
}
