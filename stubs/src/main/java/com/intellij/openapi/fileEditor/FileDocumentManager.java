// Stand-in for IntelliJ IDEA: maps documents to their files.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;

public class FileDocumentManager {
    private static final FileDocumentManager INSTANCE = new FileDocumentManager();

    public static FileDocumentManager getInstance() {
        return INSTANCE;
    }

    /**
     * Finds only documents shown in an open project's selected editor, while IntelliJ maps any
     * document that has a file.
     */
    public VirtualFile getFile(Document document) {
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            FileEditorManager manager = FileEditorManager.getInstance(project);
            for (VirtualFile file : manager.getOpenFiles()) {
                if (manager.getSelectedTextEditor() != null && manager.getSelectedTextEditor().getDocument() == document
                        && Arrays.asList(manager.getSelectedFiles()).contains(file)) {
                    return file;
                }
            }
        }
        return null;
    }
}
