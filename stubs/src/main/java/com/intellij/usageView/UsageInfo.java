// Stand-in for IntelliJ IDEA: a usage of a PSI element.
package com.intellij.usageView;

import com.intellij.openapi.util.Segment;
import com.intellij.psi.PsiElement;

public class UsageInfo {
    private final PsiElement element;

    public UsageInfo(PsiElement element, int startOffset, int endOffset, boolean nonCodeUsage) {
        this.element = element;
    }

    public PsiElement getElement() {
        return element;
    }

    /**
     * Null here; IntelliJ gives the usage's range in its file.
     */
    public Segment getPsiFileRange() {
        return null;
    }

    public String getTooltipText() {
        return null;
    }
}
