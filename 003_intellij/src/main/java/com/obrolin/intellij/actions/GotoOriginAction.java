/*
 * Opens the selected list entry's code fragment in a browser and logs a gotoOrigin stat for it. It
 * relies on the toolbar's context component being a JBList of CodeFragment items. It returns
 * without action when no row is selected.
 */
package com.obrolin.intellij.actions;

import com.obrolin.intellij.utils.BrowserUtils;
import com.obrolin.intellij.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.view.ObrolinIcons;
import com.obrolin.service.model.CodeFragment;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAware;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.components.JBList;

import org.jetbrains.annotations.NotNull;

public class GotoOriginAction extends AnActionButton implements DumbAware {
    public GotoOriginAction() {
        // Only the labels and icon set here tell this button apart from GotoObrolinAction in the
        // toolbar.
        super("go to origin", "open example on website", ObrolinIcons.GOTO_ORIGIN);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
        final JBList list = (JBList) getContextComponent();
        final int index = list.getSelectedIndex();
        if (index<0)
            return;
        // Uses the same browser call as GotoObrolinAction. Only the recorded stats event differs.
        CodeFragment f = (CodeFragment) list.getModel().getElementAt(index);
        BrowserUtils.openBrowserAtCodeFragment(f);
        ObrolinAnonymousStats.gotoOrigin(f.id());
    }
}
