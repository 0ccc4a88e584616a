/*
 * Forwards file-open and selection-change events to the application-wide PluginStatistics so it
 * can record the language of the selected text editor. Both callbacks go through handleEvent. It
 * returns quietly when no text editor is selected or no statistics instance has been stored, and
 * it logs runtime errors instead of propagating them.
 */
package com.obrolin.intellij.common.statistics;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class StatisticsFileEditorManagerListener implements FileEditorManagerListener {

  @Override
  public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
    handleEvent(source);
  }

  @Override
  public void selectionChanged(@NotNull FileEditorManagerEvent event) {
    handleEvent(event.getManager());
  }

  private void handleEvent(@NotNull FileEditorManager fileEditorManager) {
    try {
      Editor editor = fileEditorManager.getSelectedTextEditor();
      if (editor == null) {
        return;
      }

      PluginStatistics statistics = ApplicationManager.getApplication().getUserData(PluginStatistics.APPLICATION_STATISTICS_KEY);
      if (statistics == null) {
        return;
      }

      statistics.editorChanged(editor);
    } catch (RuntimeException e) {
      ObrolinUtils.LOG.warn("Error updating statistics.", e);
    }
  }
}
