// Stand-in for IntelliJ IDEA: a PSI element backed by no file.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import javax.swing.Icon;

public abstract class FakePsiElement extends UserDataHolderBase implements PsiElement {
    @Override
    public Language getLanguage() {
        return null;
    }

    @Override
    public PsiElement getContext() {
        return getParent();
    }

    @Override
    public PsiElement getPrevSibling() {
        return null;
    }

    @Override
    public PsiElement getLastChild() {
        return null;
    }

    @Override
    public int getTextOffset() {
        return 0;
    }

    @Override
    public int getTextLength() {
        return getText() == null ? 0 : getText().length();
    }

    @Override
    public PsiReference getReference() {
        return null;
    }

    @Override
    public void accept(PsiElementVisitor visitor) {
        visitor.visitElement(this);
    }

    public String getPresentableText() {
        return getText();
    }

    /**
     * Gives null, unlike IntelliJ's FakePsiElement, which is its own ItemPresentation and returns
     * itself.
     */
    public ItemPresentation getPresentation() {
        return null;
    }

    public Icon getIcon(boolean open) {
        return null;
    }

    public TextRange getTextRange() {
        return new TextRange(0, getTextLength());
    }

    @Override
    public PsiElement getFirstChild() {
        return null;
    }

    @Override
    public PsiElement getNextSibling() {
        return null;
    }
}
