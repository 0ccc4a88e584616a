// Stand-in for IntelliJ IDEA: an activity run after a project opens.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

public interface StartupActivity {
    void runActivity(Project project);
}
