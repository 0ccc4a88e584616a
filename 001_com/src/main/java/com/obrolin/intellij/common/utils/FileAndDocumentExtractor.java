package com.obrolin.intellij.common.utils;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

/**
 * Reads the editor, its project and the PSI file of a caret event. extract() is false when the
 * event has no usable editor or project; the file may still be null after a true result.
 */
public class FileAndDocumentExtractor {
    private final CaretEvent event;
    private Project project;
    private Editor editor;
    private PsiFile file;

    public FileAndDocumentExtractor(CaretEvent event) {
        this.event = event;
    }

    public boolean extract() {
        editor = event.getEditor();
        if (editor == null || editor.isDisposed()) {
            return false;
        }
        project = editor.getProject();
        if (project == null || project.isDisposed()) {
            return false;
        }
        file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        return true;
    }

    public Project getProject() {
        return project;
    }

    public Editor getEditor() {
        return editor;
    }

    public PsiFile getFile() {
        return file;
    }
}
