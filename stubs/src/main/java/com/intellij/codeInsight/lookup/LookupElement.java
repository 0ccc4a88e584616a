// Stand-in for IntelliJ IDEA: an item of the completion list.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.util.ClassConditionKey;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;

import java.util.Collections;
import java.util.Set;

public abstract class LookupElement extends UserDataHolderBase {
    public abstract String getLookupString();

    public Set<String> getAllLookupStrings() {
        return Collections.singleton(getLookupString());
    }

    public Object getObject() {
        return this;
    }

    public boolean isValid() {
        // True even for an invalid PsiElement, unlike the platform.
        return true;
    }

    public void handleInsert(InsertionContext context) {
    }

    public AutoCompletionPolicy getAutoCompletionPolicy() {
        return AutoCompletionPolicy.SETTINGS_DEPENDENT;
    }

    public void renderElement(LookupElementPresentation presentation) {
        presentation.setItemText(getLookupString());
    }

    @SuppressWarnings("unchecked")
    public <T> T as(ClassConditionKey<T> conditionKey) {
        return conditionKey.isInstance(this) ? (T) this : null;
    }

    public boolean isCaseSensitive() {
        return true;
    }

    public boolean isWorthShowingInAutoPopup() {
        return false;
    }

    public PsiElement getPsiElement() {
        // Unlike the platform, resolve results and element pointers are not unwrapped here.
        return getObject() instanceof PsiElement ? (PsiElement) getObject() : null;
    }
}
