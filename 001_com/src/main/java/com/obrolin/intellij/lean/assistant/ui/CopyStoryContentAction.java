/*
 * Context-menu action that copies editor text to the clipboard, copying the whole document when
 * nothing is selected, and then fires a statistics request that records which of the two paths
 * ran.
 */
package com.obrolin.intellij.lean.assistant.ui;

import com.obrolin.intellij.common.AssistantBridge;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;

public class CopyStoryContentAction extends AnAction {

    public CopyStoryContentAction() {
        super("Copy", "Copy selection to clipboard. ", null);

    }

    @Override
    public boolean isDumbAware() {
        return false;
    }

    @Override
    public boolean isDefaultIcon() {
        return false;
    }

    /**
     * Invoked when an action occurs.
     */
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        final Editor editor = e.getData(PlatformDataKeys.EDITOR);
        // When the event carries no editor, nothing is copied and no statistics request is built.
        if (editor != null) {
            String source = "context-menu";
            if (!editor.getSelectionModel().hasSelection()) {
                source = "context-menu-no-selection";
                // Selecting the full text lets copySelectionToClipboard copy the whole document;
                // resetting the selection to the range 0..0 afterwards returns the editor to
                // having no selection, as it had before.
                editor.getSelectionModel().setSelection(0, editor.getDocument().getTextLength());
                editor.getSelectionModel().copySelectionToClipboard();
                editor.getSelectionModel().setSelection(0, 0);
            } else {
                editor.getSelectionModel().copySelectionToClipboard();
            }
            // The source tag tells the two copy paths apart; asStringAsync is called and its
            // result is not used.
            AssistantBridge.instance().buildStatisticsRequest("copy-story-content", source, e.getProject())
                    .asStringAsync();
        }
    }

}
