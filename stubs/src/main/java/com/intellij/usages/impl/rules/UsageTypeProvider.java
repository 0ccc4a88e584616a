// Stand-in for IntelliJ IDEA: tells the kind of a usage.
package com.intellij.usages.impl.rules;

import com.intellij.psi.PsiElement;

public interface UsageTypeProvider {
    UsageType getUsageType(PsiElement element);
}
