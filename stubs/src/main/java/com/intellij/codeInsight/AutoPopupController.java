// Stand-in for IntelliJ IDEA: opens completion pop-ups automatically.
package com.intellij.codeInsight;

import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiFile;

public class AutoPopupController {
    private static final AutoPopupController INSTANCE = new AutoPopupController();

    public static AutoPopupController getInstance(Project project) {
        return INSTANCE;
    }

    /**
     * Only prints here; IntelliJ schedules a completion pop-up.
     */
    public void autoPopupMemberLookup(Editor editor, CompletionType completionType, Condition<? super PsiFile> condition) {
        System.out.println("[completion] auto-popup " + completionType);
    }
}
