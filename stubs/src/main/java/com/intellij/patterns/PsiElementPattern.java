// Stand-in for IntelliJ IDEA: a pattern over PSI elements and their surroundings.
package com.intellij.patterns;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Arrays;

public abstract class PsiElementPattern<T extends PsiElement, Self extends PsiElementPattern<T, Self>> extends ObjectPattern<T, Self> {
    protected PsiElementPattern(Class<T> aClass) {
        super(aClass);
    }

    public Self inside(Class<? extends PsiElement> ancestorClass) {
        return inside(PlatformPatterns.psiElement(ancestorClass));
    }

    public Self inside(ElementPattern<? extends PsiElement> pattern) {
        return when((t, context) -> {
            for (PsiElement e = t; e != null && !(e instanceof com.intellij.psi.PsiFile); e = e.getParent()) {
                if (pattern.accepts(e, context)) return true;
            }
            return false;
        });
    }

    public Self withParent(Class<? extends PsiElement> parentClass) {
        return withParent(PlatformPatterns.psiElement(parentClass));
    }

    public Self withParent(ElementPattern<? extends PsiElement> pattern) {
        return withSuperParent(1, pattern);
    }

    public Self withSuperParent(int level, Class<? extends PsiElement> parentClass) {
        return withSuperParent(level, PlatformPatterns.psiElement(parentClass));
    }

    public Self withSuperParent(int level, ElementPattern<? extends PsiElement> pattern) {
        return when((t, context) -> {
            PsiElement e = t;
            for (int i = 0; i < level && e != null; i++) e = e.getParent();
            return e != null && pattern.accepts(e, context);
        });
    }

    public Self withParents(Class<? extends PsiElement>... classes) {
        return when((t, context) -> {
            PsiElement e = t;
            for (Class<? extends PsiElement> c : classes) {
                e = e == null ? null : e.getParent();
                if (!c.isInstance(e)) return false;
            }
            return true;
        });
    }

    public Self withText(String text) {
        return when((t, context) -> text.equals(t.getText()));
    }

    public Self withFirstChild(ElementPattern<? extends PsiElement> pattern) {
        return when((t, context) -> pattern.accepts(t.getFirstChild(), context));
    }

    public Self withLastChild(ElementPattern<? extends PsiElement> pattern) {
        return when((t, context) -> pattern.accepts(t.getLastChild(), context));
    }

    public Self afterLeaf(String... texts) {
        return afterLeaf(PlatformPatterns.psiElement().withText(StandardPatterns.string().oneOf(texts)));
    }

    public Self afterLeaf(ElementPattern<? extends PsiElement> pattern) {
        return afterLeafSkipping(PlatformPatterns.psiElement().whitespaceCommentEmptyOrError(), pattern);
    }

    public Self afterLeafSkipping(ElementPattern skip, ElementPattern pattern) {
        return when((t, context) -> {
            PsiElement leaf = PsiTreeUtil.prevLeaf(t);
            while (leaf != null && skip.accepts(leaf, context)) leaf = PsiTreeUtil.prevLeaf(leaf);
            return leaf != null && pattern.accepts(leaf, context);
        });
    }

    public Self beforeLeaf(ElementPattern<? extends PsiElement> pattern) {
        return when((t, context) -> {
            PsiElement leaf = PsiTreeUtil.nextLeaf(t);
            while (leaf != null && PlatformPatterns.psiElement().whitespaceCommentEmptyOrError().accepts(leaf, context)) leaf = PsiTreeUtil.nextLeaf(leaf);
            return leaf != null && pattern.accepts(leaf, context);
        });
    }

    public Self afterSiblingSkipping(ElementPattern skip, ElementPattern<? extends PsiElement> pattern) {
        return when((t, context) -> {
            PsiElement sibling = t.getPrevSibling();
            while (sibling != null && skip.accepts(sibling, context)) sibling = sibling.getPrevSibling();
            return sibling != null && pattern.accepts(sibling, context);
        });
    }

    public Self whitespace() {
        return when((t, context) -> t instanceof PsiWhiteSpace);
    }

    public Self whitespaceCommentEmptyOrError() {
        return when((t, context) -> t instanceof PsiWhiteSpace || t instanceof PsiComment || t instanceof PsiErrorElement || t.getTextLength() == 0);
    }

    public Self withText(ElementPattern<String> text) {
        return when((t, context) -> text.accepts(t.getText(), context));
    }

    /**
     * Matches only PsiJavaToken elements whose token type equals the given one; IntelliJ compares
     * the node element type of any PSI element, so elements that are not Java tokens never match
     * here.
     */
    public Self withElementType(com.intellij.psi.tree.IElementType type) {
        return when((t, context) -> t instanceof com.intellij.psi.PsiJavaToken && type.equals(((com.intellij.psi.PsiJavaToken) t).getTokenType()));
    }

    public static class Capture<T extends PsiElement> extends PsiElementPattern<T, Capture<T>> {
        public Capture(Class<T> aClass) {
            super(aClass);
        }
    }

    public Self withAncestor(int levelsUp, ElementPattern<? extends PsiElement> pattern) {
        return when((t, context) -> {
            PsiElement e = t;
            for (int i = 0; i <= levelsUp && e != null; i++, e = e.getParent()) {
                if (pattern.accepts(e, context)) return true;
            }
            return false;
        });
    }
}
