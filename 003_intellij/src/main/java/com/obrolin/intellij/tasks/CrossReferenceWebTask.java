/*
 * Opens the cross-reference page for an XRefItem in the external browser instead of searching
 * inside the IDE. It runs the same token check and first-code-pack choice as CrossReferenceTask,
 * and reports any failure in an error dialog.
 */
package com.obrolin.intellij.tasks;

import com.obrolin.intellij.utils.BrowserUtils;
import com.obrolin.intellij.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.xref.XRefItem;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import java.util.List;

public class CrossReferenceWebTask extends AbstractSearchTask {

    private final XRefItem xref;

    public CrossReferenceWebTask(Project p) {
        // A task built this way has no item, so its run returns at once.
        this(p, null);
    }

    public CrossReferenceWebTask(Project project, XRefItem xref) {
        super(project, false, null);
        this.xref = xref;
    }

    @Override
    public void run() {

        if (xref == null) {
            //we were not initialized with an item to search for
            return;
        }


        String className = xref.getClassName();
        String methodName = xref.getMethodName();

        try {

            ObrolinAnonymousStats.xref(className + methodName);

            if (!validateRequestToken()) {
                messageValidationFailed();
                return;
            }

            //if the user has no codepacks, open the browser at the index-your-repo page...


            List<String> packs = sc.userInfo().getCodePacks();
            if (packs.isEmpty()) {

                BrowserUtils.openBrowserAtURL("https://www.obrolin.com/index-your-repo");
                return;
            }

            //for now, just use the first codepack ...

            String codepack = packs.get(0);

            // Only the first code pack is used, even when the user has several.
            BrowserUtils.openBrowserAtCrossRef(codepack, xref);

        } catch (Exception e) {
            e.printStackTrace();
            // Errors are shown through invokeLater, because run may be on a background thread and
            // dialogs belong on the event-dispatch thread.
            ApplicationManager.getApplication().invokeLater(() ->
                    Messages.showErrorDialog("Could not open the cross-reference page: " + e.getMessage(),
                            "Cross Reference"));
        }

    }


}
