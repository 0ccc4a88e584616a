// Stand-in for IntelliJ IDEA: an if statement's implementation.
package com.intellij.psi.impl.source.tree.java;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.*;

/**
 * Every getter gives null, 0 or false, isValid included, and accept visits nothing, unlike
 * IntelliJ's, which reads the parsed tree.
 */
public class PsiIfStatementImpl extends UserDataHolderBase implements PsiIfStatement {
    public PsiExpression getCondition() { return null; }
    public Project getProject() { return null; }
    public Language getLanguage() { return null; }
    public PsiFile getContainingFile() { return null; }
    public PsiElement getParent() { return null; }
    public PsiElement getContext() { return null; }
    public PsiElement getPrevSibling() { return null; }
    public PsiElement getNextSibling() { return null; }
    public PsiElement getFirstChild() { return null; }
    public PsiElement getLastChild() { return null; }
    public String getText() { return null; }
    public int getTextOffset() { return 0; }
    public int getTextLength() { return 0; }
    public boolean isValid() { return false; }
    public PsiReference getReference() { return null; }
    public void accept(PsiElementVisitor visitor) { }
}
