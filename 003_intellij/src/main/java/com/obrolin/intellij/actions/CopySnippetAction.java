/*
 * Copies the copy summary of the Scenario selected in the toolbar's list to the clipboard. The
 * button's context component must be a JBList whose model holds Scenario objects, or the casts
 * fail.
 */
package com.obrolin.intellij.actions;

import com.obrolin.intellij.view.ObrolinIcons;
import com.obrolin.service.model.Example;
import com.obrolin.service.model.Scenario;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.components.JBList;

import java.awt.datatransfer.StringSelection;

import org.jetbrains.annotations.NotNull;

public class CopySnippetAction extends AnActionButton implements DumbAware {
    public CopySnippetAction() {
        super("copy","copy", ObrolinIcons.COPY);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
        final JBList list = (JBList) getContextComponent();
        final int index = list.getSelectedIndex();
        // getSelectedIndex returns -1 when no row is selected, so nothing is copied then.
        if (index<0)
            return;
        final Scenario s = (Scenario) list.getModel().getElementAt(index);
        final Example example = s.getExample();
        final CopyPasteManager cpm = CopyPasteManager.getInstance();
        // The preformatted copySummary string of the scenario's example is copied as it is.
        StringSelection stringSelection = new StringSelection(example.formatted.copySummary);
        cpm.setContents(stringSelection);
    }
}
