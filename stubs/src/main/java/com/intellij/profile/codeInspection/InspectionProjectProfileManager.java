// Stand-in for IntelliJ IDEA: a project's inspection profiles; the stand-in's project uses the application's.
package com.intellij.profile.codeInspection;

import com.intellij.openapi.project.Project;

public class InspectionProjectProfileManager extends InspectionProfileManager {
    private static final InspectionProjectProfileManager INSTANCE = new InspectionProjectProfileManager();

    public static InspectionProjectProfileManager getInstance(Project project) {
        return INSTANCE;
    }
}
