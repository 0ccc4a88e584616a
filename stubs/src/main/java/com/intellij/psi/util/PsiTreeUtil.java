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

    public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass, boolean strict) {
        if (element == null) return null;
        return !strict && aClass.isInstance(element) ? aClass.cast(element) : getParentOfType(element, aClass);
    }

    public static PsiElement findFirstParent(PsiElement element, com.intellij.openapi.util.Condition<? super PsiElement> condition) {
        for (PsiElement e = element; e != null; e = e.getParent()) {
            if (condition.value(e)) return e;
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

    /**
     * Always gives an empty list, while IntelliJ's collects every descendant of the given classes.
     */
    @SafeVarargs
    public static <T extends PsiElement> Collection<T> collectElementsOfType(PsiElement element, Class<T>... classes) {
        return new ArrayList<>();
    }

    // The leaf just before the element in the tree, or null at the start.
    public static PsiElement prevLeaf(PsiElement element) {
        for (PsiElement e = element; e != null; e = e.getParent()) {
            PsiElement prev = e.getPrevSibling();
            if (prev != null) {
                while (prev.getLastChild() != null) prev = prev.getLastChild();
                return prev;
            }
        }
        return null;
    }

    // The leaf just after the element in the tree, or null at the end.
    public static PsiElement nextLeaf(PsiElement element) {
        for (PsiElement e = element; e != null; e = e.getParent()) {
            PsiElement next = e.getNextSibling();
            if (next != null) {
                while (next.getFirstChild() != null) next = next.getFirstChild();
                return next;
            }
        }
        return null;
    }

    public static <T extends PsiElement> T findChildOfType(PsiElement element, Class<T> aClass) {
        for (PsiElement child = element == null ? null : element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (aClass.isInstance(child)) return aClass.cast(child);
            T found = findChildOfType(child, aClass);
            if (found != null) return found;
        }
        return null;
    }

    public static <T extends PsiElement> T findChildOfType(PsiElement element, Class<T> aClass, boolean strict) {
        return !strict && aClass.isInstance(element) ? aClass.cast(element) : findChildOfType(element, aClass);
    }

    public static <T extends PsiElement> T getPrevSiblingOfType(PsiElement element, Class<T> aClass) {
        for (PsiElement e = element == null ? null : element.getPrevSibling(); e != null; e = e.getPrevSibling()) {
            if (aClass.isInstance(e)) return aClass.cast(e);
        }
        return null;
    }

    /**
     * Climbs by getParent, like isAncestor, while IntelliJ's climbs by getContext.
     */
    public static boolean isContextAncestor(PsiElement ancestor, PsiElement element, boolean strict) {
        return isAncestor(ancestor, element, strict);
    }

    public static PsiElement prevVisibleLeaf(PsiElement element) {
        PsiElement leaf = prevLeaf(element);
        while (leaf != null && (leaf instanceof com.intellij.psi.PsiWhiteSpace || leaf instanceof com.intellij.psi.PsiComment || leaf.getTextLength() == 0)) leaf = prevLeaf(leaf);
        return leaf;
    }

    @SafeVarargs
    public static PsiElement skipSiblingsBackward(PsiElement element, Class<? extends PsiElement>... elementClasses) {
        for (PsiElement e = element == null ? null : element.getPrevSibling(); e != null; e = e.getPrevSibling()) {
            if (!instanceOf(e, elementClasses)) return e;
        }
        return null;
    }

    // The innermost element of the class at the offset, or null.
    public static <T extends PsiElement> T findElementOfClassAtOffset(com.intellij.psi.PsiFile file, int offset, Class<T> aClass, boolean strictStart) {
        PsiElement element = file.findElementAt(offset);
        T found = element == null ? null : getParentOfType(element, aClass);
        return found != null && strictStart && found.getTextOffset() != offset ? null : found;
    }

    // The nearest ancestor of the class, not passing an element of the stop classes.
    @SafeVarargs
    public static <T extends PsiElement> T getParentOfType(PsiElement element, Class<T> aClass, boolean strict, Class<? extends PsiElement>... stopAt) {
        for (PsiElement e = element == null ? null : strict ? element.getParent() : element; e != null && !(e instanceof com.intellij.psi.PsiFile); e = e.getParent()) {
            if (aClass.isInstance(e)) return aClass.cast(e);
            if (instanceOf(e, stopAt)) return null;
        }
        return null;
    }
}
