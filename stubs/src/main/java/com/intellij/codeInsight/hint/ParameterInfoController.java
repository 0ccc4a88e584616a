// Stand-in for IntelliJ IDEA: the parameter-info pop-up of a call.
package com.intellij.codeInsight.hint;

import com.intellij.lang.parameterInfo.ParameterInfoHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public class ParameterInfoController {
    /**
     * Shows nothing here; the platform's controller opens the parameter-info popup.
     */
    public ParameterInfoController(Project project, Editor editor, int lbraceOffset, Object[] descriptors, Object highlighted,
                                   PsiElement parameterOwner, ParameterInfoHandler<?, ?> handler, boolean showHint, boolean requestFocus) {
    }

    public void dispose() {
    }
}
