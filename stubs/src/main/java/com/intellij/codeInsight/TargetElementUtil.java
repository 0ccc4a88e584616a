// Stand-in for IntelliJ IDEA: finds the elements a reference may point to.
package com.intellij.codeInsight;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

import java.util.Collection;
import java.util.Collections;

public class TargetElementUtil {
    private static final TargetElementUtil INSTANCE = new TargetElementUtil();

    public static TargetElementUtil getInstance() {
        return INSTANCE;
    }

    public Collection<PsiElement> getTargetCandidates(PsiReference reference) {
        return Collections.emptyList();
    }

    public static boolean inVirtualSpace(com.intellij.openapi.editor.Editor editor, int offset) {
        return false;
    }
}
