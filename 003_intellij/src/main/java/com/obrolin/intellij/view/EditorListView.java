/*
 * A list of code fragments that takes its cell colors from the project editor's color scheme when
 * an editor exists, else from the list's own colors, and its font from the project's default font.
 */
package com.obrolin.intellij.view;

import com.obrolin.intellij.lean.utils.EditorUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBList;

import java.awt.Font;

import javax.swing.ListModel;

import org.jetbrains.annotations.NotNull;

class EditorListView extends JBList {

  private final Project project;

  public EditorListView(Project project, @NotNull ListModel listModel) {
    super(listModel);
    this.project = project;
    initFormatting();
    initCellRenderer();
  }

  private void initCellRenderer() {
    setCellRenderer(new CodeFragmentCellRenderer());
  }

  private void initFormatting() {
    setEmptyText("Nothing to show");
    setExpandableItemsEnabled(false);

    Editor defaultEditor = EditorUtils.getProjectEditor(project);

    if (defaultEditor != null) {
      EditorColorsScheme defaultColorScheme = defaultEditor.getColorsScheme();

      // These colors and the font are set through static setters on CodeFragmentCellRenderer, so
      // they apply to the class as a whole rather than to the one renderer installed below.
      CodeFragmentCellRenderer.setCellBackground(defaultColorScheme.getDefaultBackground());
      CodeFragmentCellRenderer.setCellForeground(defaultColorScheme.getDefaultForeground());
    }
    else {
      // With no project editor, the list's own Swing background and foreground are used, so cells
      // match the surrounding list instead of the editor theme.
      CodeFragmentCellRenderer.setCellBackground(this.getBackground());
      CodeFragmentCellRenderer.setCellForeground(this.getForeground());
    }

    Font cellFont = EditorUtils.getProjectDefaultFont(project);
    CodeFragmentCellRenderer.setCellFont(cellFont);
  }
}
