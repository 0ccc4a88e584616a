// Stand-in for IntelliJ IDEA: profile helpers.
package com.intellij.codeInspection.ex;

import com.intellij.openapi.project.Project;

import java.util.List;

public class InspectionProfileKt {
    /**
     * The project is ignored here, unlike IntelliJ.
     */
    public static InspectionProfileImpl createSimple(String name, Project project, List<InspectionToolWrapper> toolWrappers) {
        return new InspectionProfileImpl(name, toolWrappers);
    }
}
