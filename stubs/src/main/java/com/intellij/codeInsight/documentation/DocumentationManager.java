// Stand-in for IntelliJ IDEA: the quick-documentation manager.
package com.intellij.codeInsight.documentation;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.psi.PsiFile;

public class DocumentationManager {
    private static final DocumentationManager INSTANCE = new DocumentationManager();

    public static DocumentationManager getInstance(Project project) {
        return INSTANCE;
    }

    public JBPopup getDocInfoHint() {
        return null;
    }

    /**
     * Shows nothing here, unlike the platform, which opens the documentation popup.
     */
    public void showJavaDocInfo(Editor editor, PsiFile file, boolean requestFocus, Runnable closeCallback) {
    }
}
