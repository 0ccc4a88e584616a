/*
 * Offers a quick fix that starts a background search for the stored name. The search runs on a
 * pooled thread, so the editor is not held while the request runs. The fix runs outside a write
 * action, since searching changes no code.
 */
package com.obrolin.intellij.annotation;

import com.obrolin.intellij.tasks.SearchTask;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * Quick fix on an underlined call: searches Obrolin for the called name.
 */
class ObrolinIntentionAction implements IntentionAction {
    private final String name;

    ObrolinIntentionAction(String name) {
        this.name = name;
    }

    @NotNull
    @Override
    public String getText() {
        return "Search Obrolin for " + name;
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return "Obrolin";
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        return true;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        // SearchTask sends the request and fills the results view itself; this method returns at
        // once.
        ApplicationManager.getApplication().executeOnPooledThread(new SearchTask(project, name));
    }

    @Override
    public boolean startInWriteAction() {
        return false;
    }
}
