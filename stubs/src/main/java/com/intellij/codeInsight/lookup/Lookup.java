// Stand-in for IntelliJ IDEA: the completion list.
package com.intellij.codeInsight.lookup;

public interface Lookup {

    /**
     * Defaults give null or nothing here; in the platform these are abstract.
     */
    default com.intellij.openapi.editor.Editor getEditor() {
        return null;
    }

    default com.intellij.openapi.project.Project getProject() {
        return null;
    }

    default com.intellij.psi.PsiFile getPsiFile() {
        return null;
    }

    default com.intellij.psi.PsiElement getPsiElement() {
        return null;
    }

    default LookupElement getCurrentItem() {
        return null;
    }

    default java.util.List<LookupElement> getItems() {
        return java.util.List.of();
    }

    default void addLookupListener(LookupListener listener) {
    }

    default void removeLookupListener(LookupListener listener) {
    }
}
