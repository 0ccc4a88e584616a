// Stand-in for IntelliJ IDEA: the context of a parameter-info request.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class ShowParameterInfoContext {
    private Object[] itemsToShow;

    /**
     * Ignores every argument here; only itemsToShow is kept.
     */
    public ShowParameterInfoContext(Editor editor, Project project, PsiFile file, int offset, int parameterListStart) {
    }

    public Object[] getItemsToShow() {
        return itemsToShow;
    }

    public void setItemsToShow(Object[] items) {
        itemsToShow = items;
    }
}
