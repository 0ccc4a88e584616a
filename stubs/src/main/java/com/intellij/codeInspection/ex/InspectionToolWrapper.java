// Stand-in for IntelliJ IDEA: an inspection as a profile holds it.
package com.intellij.codeInspection.ex;

import com.intellij.codeInspection.InspectionProfileEntry;

public class InspectionToolWrapper {
    private final InspectionProfileEntry tool;

    public InspectionToolWrapper(InspectionProfileEntry tool) {
        this.tool = tool;
    }

    public InspectionProfileEntry getTool() {
        return tool;
    }

    public String getShortName() {
        return tool.getShortName();
    }

    public String getDisplayName() {
        return tool.getDisplayName();
    }
}
