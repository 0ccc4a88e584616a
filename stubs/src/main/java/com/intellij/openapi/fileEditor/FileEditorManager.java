// Stand-in for IntelliJ IDEA: a project's open editors.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileEditorManager {
    public static FileEditorManager getInstance(Project project) {
        return project.getService(FileEditorManager.class);
    }

    public abstract Project getProject();

    public abstract Editor getSelectedTextEditor();

    public abstract VirtualFile[] getSelectedFiles();

    public abstract VirtualFile[] getOpenFiles();
}
