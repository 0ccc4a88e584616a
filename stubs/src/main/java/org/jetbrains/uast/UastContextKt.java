// Stand-in for IntelliJ IDEA: converts PSI to UAST. No language converter is loaded: nothing converts.
package org.jetbrains.uast;

import com.intellij.psi.PsiElement;

public class UastContextKt {
    public static UElement toUElement(PsiElement element) {
        return null;
    }
}
