// Stand-in for IntelliJ IDEA: a hook on copy and paste in the editor.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import java.awt.datatransfer.Transferable;
import java.util.List;

public abstract class CopyPastePostProcessor<T> {
    public abstract List<T> collectTransferableData(PsiFile file, Editor editor, int[] startOffsets, int[] endOffsets);

    public abstract List<T> extractTransferableData(Transferable content);
}
