// Stand-in for IntelliJ IDEA: how Java elements are shown.
package com.intellij.psi.impl;

import javax.swing.Icon;

public class ElementPresentationUtil {
    public static int getFlags(com.intellij.psi.PsiModifierListOwner element, boolean isLocked) {
        return 0;
    }
}
