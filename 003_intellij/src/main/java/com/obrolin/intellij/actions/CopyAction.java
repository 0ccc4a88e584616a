/*
 * Copies the current editor selection to the system clipboard as plain text through the IDE
 * clipboard manager. It returns without effect when the event carries no editor. DumbAware lets
 * the button work while the IDE is indexing.
 */
package com.obrolin.intellij.actions;

import com.obrolin.intellij.view.ObrolinIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.ui.AnActionButton;

import java.awt.datatransfer.StringSelection;

import org.jetbrains.annotations.NotNull;

class CopyAction extends AnActionButton implements DumbAware {

    public CopyAction() {
        // Short text and description are both "copy". The icon is the same one CopySnippetAction
        // uses.
        super("copy","copy", ObrolinIcons.COPY);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e)
    {
        Editor editor = e.getData(PlatformDataKeys.EDITOR);
        if (editor == null)
            return;
        // Null when nothing is selected; the clipboard is then left untouched.
        String selection = editor.getSelectionModel().getSelectedText();
        if (selection == null)
            return;
        final CopyPasteManager cpm = CopyPasteManager.getInstance();
        StringSelection stringSelection = new StringSelection(selection);
        cpm.setContents(stringSelection);
    }
}
