package com.obrolin.intellij.usages;

import com.intellij.psi.PsiElement;
import com.intellij.usages.impl.rules.UsageType;
import com.intellij.usages.impl.rules.UsageTypeProvider;

import org.jetbrains.annotations.Nullable;

/**
 * Assigns no usage type to any element, so OBROLIN_TYPE is never returned here.
 */
public class ObrolinUsageTypeProvider implements UsageTypeProvider {

    UsageType OBROLIN_TYPE = new UsageType("Obrolin");

    @Nullable
    public UsageType getUsageType(PsiElement element) {
        return null;
    }


}
