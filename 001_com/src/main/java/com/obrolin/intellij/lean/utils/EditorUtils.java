/*
 * Provides static helpers that read a project's editor settings from whichever text editor is
 * currently selected in it. Both lookups go through getProjectEditor and fall back when none is
 * selected.
 */
package com.obrolin.intellij.lean.utils;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;

import java.awt.Font;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditorUtils {

    public static String getEditorColorSchemeName(Project project) {
        Editor editor = getProjectEditor(project);
        // With no selected text editor the name falls back to the literal unknown instead of null,
        // unlike getProjectDefaultFont, which returns null.
        if (editor == null) {
            return "unknown";
        }

        return editor.getColorsScheme().getName();
    }

    @Nullable
    public static Editor getProjectEditor(@NotNull Project project) {
        FileEditorManager editorManager = FileEditorManager.getInstance(project);
        return editorManager.getSelectedTextEditor();
    }

    @Nullable
    public static Font getProjectDefaultFont(@NotNull Project project) {
        Editor editor = getProjectEditor(project);
        if (editor == null) {
            return null;
        }

        return editor.getColorsScheme().getFont(EditorFontType.PLAIN);
    }
}
