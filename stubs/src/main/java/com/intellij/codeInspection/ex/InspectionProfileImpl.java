// Stand-in for IntelliJ IDEA: an inspection profile: the inspections and which of them run.
package com.intellij.codeInspection.ex;

import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class InspectionProfileImpl {
    private final String name;
    private final List<InspectionToolWrapper> tools;
    private String singleTool;

    public InspectionProfileImpl(String name, List<InspectionToolWrapper> tools) {
        this.name = name;
        this.tools = tools;
    }

    public InspectionToolWrapper getInspectionTool(String shortName, Project project) {
        return tools.stream().filter(t -> t.getShortName().equals(shortName)).findFirst().orElse(null);
    }

    /** The stand-in's inspections depend on no others. */
    public void collectDependentInspections(InspectionToolWrapper toolWrapper, Set<InspectionToolWrapper> dependentTools, Project project) {
    }

    public void setSingleTool(String shortName) {
        singleTool = shortName;
    }

    /** The tools a run uses: the single tool when one is set. */
    public List<InspectionToolWrapper> getEnabledTools() {
        return tools.stream().filter(t -> singleTool == null || t.getShortName().equals(singleTool)).collect(Collectors.toList());
    }
}
