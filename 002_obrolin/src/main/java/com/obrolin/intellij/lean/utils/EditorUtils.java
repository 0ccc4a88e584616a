/*
 * Reads appearance details from whichever text editor is selected in a project when called, using
 * FileEditorManager. When no text editor is selected, the scheme-name lookup returns "unknown" and
 * the font lookup returns null.
 */
package com.obrolin.intellij.lean.utils;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;

import java.awt.Font;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class EditorUtils {
  /**
   * The result depends on which editor is selected at call time, so two calls can return different
   * scheme names.
   */
  public static String getEditorColorSchemeName(Project project) {
      Editor defaultEditor = getProjectEditor(project);
      if(defaultEditor != null) {
          EditorColorsScheme defaultColorScheme = defaultEditor.getColorsScheme();
          return defaultColorScheme.getName();
      }
      return "unknown";
  }
  
  @Nullable
  public static Editor getProjectEditor(@NotNull Project project) {
      return FileEditorManager.getInstance(project).getSelectedTextEditor();
  }
  
  /**
   * Reads the plain font of the selected editor's colour scheme, repeating the lookup that
   * getProjectEditor performs.
   */
  @Nullable
  public static Font getProjectDefaultFont(@NotNull Project project) {
      Editor e = FileEditorManager.getInstance(project).getSelectedTextEditor();
      if(e == null) return null;
      return e.getColorsScheme().getFont(EditorFontType.PLAIN);
  }
}
