/*
 * Opens the selected code fragment in a browser and records an anonymous gotoObrolin stat with its
 * id. The context component must be a JBList of CodeFragment items. An empty selection (index -1)
 * makes the click a no-op.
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

public class GotoObrolinAction extends AnActionButton implements DumbAware {
    public GotoObrolinAction() {
        super("go to Obrolin", "open example on obrolin website", ObrolinIcons.GOTO_OBROLIN);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
        final JBList list = (JBList) getContextComponent();
        final int index = list.getSelectedIndex();
        if (index<0)
            return;
        CodeFragment frag = (CodeFragment) list.getModel().getElementAt(index);
        BrowserUtils.openBrowserAtCodeFragment(frag);
        // The stat is recorded after the browser call, keyed by the fragment id.
        ObrolinAnonymousStats.gotoObrolin(frag.id());
    }
}
