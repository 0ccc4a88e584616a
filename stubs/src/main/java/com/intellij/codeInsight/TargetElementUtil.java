// Stand-in for IntelliJ IDEA: finds the elements a reference may point to.
package com.intellij.codeInsight;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

import java.util.Collection;
import java.util.Collections;

public class TargetElementUtil {
    private static final TargetElementUtil INSTANCE = new TargetElementUtil();

    public static TargetElementUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Always empty here; IntelliJ gives the elements the reference resolves to.
     */
    public Collection<PsiElement> getTargetCandidates(PsiReference reference) {
        return Collections.emptyList();
    }

    /** The reference at the offset of the editor's file. */
    public static PsiReference findReference(com.intellij.openapi.editor.Editor editor, int offset) {
        com.intellij.openapi.project.Project project = editor.getProject();
        com.intellij.psi.PsiFile file = project == null ? null : com.intellij.psi.PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        return file == null ? null : file.findReferenceAt(offset);
    }

    public static boolean inVirtualSpace(com.intellij.openapi.editor.Editor editor, int offset) {
        // Always false here, unlike IntelliJ.
        return false;
    }
}
