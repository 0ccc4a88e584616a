// Stand-in for IntelliJ IDEA: an element of the program's syntax tree.
package com.intellij.psi;

import javax.swing.Icon;
import com.intellij.openapi.util.TextRange;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

public interface PsiElement extends UserDataHolder {
    Project getProject();

    Language getLanguage();

    PsiFile getContainingFile();

    PsiElement getParent();

    PsiElement getContext();

    PsiElement getPrevSibling();

    PsiElement getLastChild();

    String getText();

    int getTextOffset();

    int getTextLength();

    boolean isValid();

    PsiReference getReference();

    void accept(PsiElementVisitor visitor);

    /**
     * Visits no child, so recursive walks stop; IntelliJ elements visit theirs.
     */
    default void acceptChildren(PsiElementVisitor visitor) {
    }

    default TextRange getTextRange() {
        return new TextRange(getTextOffset(), getTextOffset() + getTextLength());
    }

    /**
     * Null here; IntelliJ returns the element's manager.
     */
    default PsiManager getManager() {
        return null;
    }

    default Icon getIcon(int flags) {
        return null;
    }

    PsiElement getFirstChild();

    PsiElement getNextSibling();

    default com.intellij.lang.ASTNode getNode() {
        return null;
    }

    PsiElement[] EMPTY_ARRAY = new PsiElement[0];
}
