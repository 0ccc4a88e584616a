/*
 * Startup activity that splits its work into a per-project step and a one-time step, with
 * InvokedStartupActivities gating the one-time step by class.
 */
package com.obrolin.intellij.common.core;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

import org.jetbrains.annotations.NotNull;

public interface ObrolinStartupActivity extends StartupActivity {

    default void runOneTimeActivity() {
    }

    default void runProjectActivity(@NotNull Project project) {

    }

    @Override
    default void runActivity(@NotNull Project project) {
        // True only on the first run for this class, so later projects skip runOneTimeActivity.
        if (InvokedStartupActivities.getInstance().addActivity(getClass())) {
            runOneTimeActivity();
        }
        runProjectActivity(project);
    }
}
