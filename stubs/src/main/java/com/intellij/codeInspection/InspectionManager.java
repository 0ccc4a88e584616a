// Stand-in for IntelliJ IDEA: the project's inspection manager.
package com.intellij.codeInspection;

import com.intellij.codeInspection.ex.InspectionManagerEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

public abstract class InspectionManager {
    private static final Key<InspectionManager> KEY = Key.create("InspectionManager");

    /**
     * Kept in project user data here; IntelliJ uses a project service.
     */
    public static synchronized InspectionManager getInstance(Project project) {
        InspectionManager manager = project.getUserData(KEY);
        if (manager == null) {
            manager = new InspectionManagerEx(project);
            project.putUserData(KEY, manager);
        }
        return manager;
    }
}
