/*
 * Submits a cross-reference web task to a pooled thread, first asking the user for a token
 * whenever AuthTokenHandler says a prompt is due. performSearch passes the chosen item to the
 * task; openDefaultPage passes none.
 */
package com.obrolin.intellij.core;

import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.tasks.CrossReferenceWebTask;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.intellij.xref.XRefItem;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class CrossReferenceWeb {

    public static void performSearch(@NotNull Project project, @NotNull XRefItem xref) {
        ObrolinUtils.LOG.info("ObrolinCrossReference: Starting performSearch");
        // The browser opens for token generation before the prompt appears. The task is submitted
        // afterwards whether or not a usable token was obtained.
        if (AuthTokenHandler.instance().shouldPromptUser()) {
            ObrolinUtils.LOG.info("ObrolinCrossReference: No existing token, or invalid token, prompting user for token");
            AuthTokenHandler.openBrowserGenerateToken();
            AuthTokenHandler.instance().promptUserForToken(project);
        }

        // Runs off the calling thread, so this method returns as soon as the task is queued.
        ApplicationManager.getApplication().executeOnPooledThread(new CrossReferenceWebTask(project, xref));
    }

    public static void openDefaultPage(Project project) {
        if (AuthTokenHandler.instance().shouldPromptUser()) {
            ObrolinUtils.LOG.info("ObrolinCrossReference: No existing token, or invalid token, prompting user for token");
            AuthTokenHandler.openBrowserGenerateToken();
            AuthTokenHandler.instance().promptUserForToken(project);
        }
        ApplicationManager.getApplication().executeOnPooledThread(new CrossReferenceWebTask(project));
    }

}
