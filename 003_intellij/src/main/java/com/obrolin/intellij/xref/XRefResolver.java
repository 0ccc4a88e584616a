package com.obrolin.intellij.xref;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves a PSI element to the item to search cross references for. Java resolution is done by
 * JavaXRefResolver.
 */
public interface XRefResolver {
    @Nullable
    XRefItem resolve(@NotNull PsiElement element);
}
