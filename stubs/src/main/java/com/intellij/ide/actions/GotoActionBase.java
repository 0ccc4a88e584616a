// Stand-in for IntelliJ IDEA: the base of goto-by-name actions.
package com.intellij.ide.actions;

import com.intellij.ide.util.gotoByName.ChooseByNameItemProvider;
import com.intellij.ide.util.gotoByName.ChooseByNameModel;
import com.intellij.ide.util.gotoByName.ChooseByNamePopup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.psi.PsiElement;

public abstract class GotoActionBase extends AnAction {
    @Override
    public void actionPerformed(AnActionEvent e) {
        gotoActionPerformed(e);
    }

    protected abstract void gotoActionPerformed(AnActionEvent e);

    /**
     * The title, editor selection and multiple-selection flags are ignored here; IntelliJ applies
     * them to the popup.
     */
    protected <T> void showNavigationPopup(AnActionEvent e, ChooseByNameModel model, GotoActionCallback<T> callback, String findUsagesTitle,
                                           boolean useSelectionFromEditor, boolean allowMultipleSelection, ChooseByNameItemProvider itemProvider) {
        ChooseByNamePopup.show(e.getProject(), model, itemProvider, callback);
    }

    public abstract static class GotoActionCallback<T> {
        public abstract void elementChosen(ChooseByNamePopup popup, Object element);
    }
}
