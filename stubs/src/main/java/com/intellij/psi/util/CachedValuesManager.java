// Stand-in for IntelliJ IDEA: the maker of cached values.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiElement;

import java.util.Arrays;

public class CachedValuesManager {
    private static final CachedValuesManager INSTANCE = new CachedValuesManager();

    public static CachedValuesManager getManager(Project project) {
        return INSTANCE;
    }

    // The value is computed once and stays up to date while no dependency's count has moved.
    public <T> CachedValue<T> createCachedValue(CachedValueProvider<T> provider) {
        return new CachedValue<T>() {
            private CachedValueProvider.Result<T> result;
            private long[] counts;

            private long[] counts() {
                return Arrays.stream(result.dependencies).mapToLong(d -> d instanceof ModificationTracker ? ((ModificationTracker) d).getModificationCount() : 0).toArray();
            }

            @Override
            public synchronized T getValue() {
                if (!hasUpToDateValue()) {
                    result = provider.compute();
                    counts = counts();
                }
                return result.value;
            }

            @Override
            public synchronized boolean hasUpToDateValue() {
                return result != null && Arrays.equals(counts, counts());
            }
        };
    }

    public static <T> T getCachedValue(PsiElement psi, CachedValueProvider<T> provider) {
        return INSTANCE.getCachedValue((UserDataHolder) psi, provider);
    }

    // The stand-in keeps no such value: it is computed on each call.
    public <T> T getCachedValue(UserDataHolder dataHolder, CachedValueProvider<T> provider) {
        return provider.compute().value;
    }
}
