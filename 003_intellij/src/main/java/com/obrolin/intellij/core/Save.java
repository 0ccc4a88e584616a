/*
 * Queues a SaveTask with the given title, code, description and tags on a pooled thread and
 * returns at once. The save itself happens on that thread.
 */
package com.obrolin.intellij.core;

import com.obrolin.intellij.tasks.SaveTask;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.List;

public class Save {
    public static void performSave(Project project, String title, String code, String description, List<String> tags) {
        ObrolinUtils.LOG.info("ObrolinSearchAction: Starting performSearch");

        ApplicationManager.getApplication().executeOnPooledThread(new SaveTask(project, title, code, description,tags));

    }

}
