// Stand-in for IntelliJ IDEA: PSI tree helpers.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;

public class PsiTreeUtil {
    @SafeVarargs
    public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<? extends T>... classes) {
        for (PsiElement e = element == null ? null : element.getParent(); e != null; e = e.getParent()) {
            if (instanceOf(e, classes)) {
                @SuppressWarnings("unchecked") T found = (T) e;
                return found;
            }
        }
        return null;
    }

    public static boolean instanceOf(Object object, Class<?>... classes) {
        for (Class<?> c : classes) {
            if (c.isInstance(object)) return true;
        }
        return false;
    }

    public static boolean isAncestor(PsiElement ancestor, PsiElement element, boolean strict) {
        for (PsiElement e = strict ? element.getParent() : element; e != null; e = e.getParent()) {
            if (e == ancestor) return true;
        }
        return false;
    }

    public static PsiElement getDeepestLast(PsiElement element) {
        while (element.getLastChild() != null) element = element.getLastChild();
        return element;
    }

    @SafeVarargs
    public static <T extends PsiElement> Collection<T> collectElementsOfType(PsiElement element, Class<T>... classes) {
        return new ArrayList<>();
    }
}
