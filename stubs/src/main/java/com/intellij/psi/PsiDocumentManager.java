// Stand-in for IntelliJ IDEA: the link between documents and PSI files.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;

public abstract class PsiDocumentManager {
    public static PsiDocumentManager getInstance(Project project) {
        PsiDocumentManager manager = project.getService(PsiDocumentManager.class);
        return manager != null ? manager : new PsiDocumentManager() {
        };
    }

    public PsiFile getPsiFile(Document document) {
        return null;
    }

    public Document getDocument(PsiFile file) {
        return null;
    }

    public void commitDocument(com.intellij.openapi.editor.Document document) {
    }

    public void doPostponedOperationsAndUnblockDocument(com.intellij.openapi.editor.Document document) {
    }

    // Runs the action now: the stand-in's documents are always committed.
    public void performForCommittedDocument(com.intellij.openapi.editor.Document document, Runnable action) {
        action.run();
    }
}
