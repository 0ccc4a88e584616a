// Stand-in for IntelliJ IDEA: the application's inspection profiles; the current one holds every registered global inspection.
package com.intellij.profile.codeInspection;

import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.extensions.ExtensionPointName;

import java.util.stream.Collectors;

public class InspectionProfileManager {
    private static final InspectionProfileManager INSTANCE = new InspectionProfileManager();

    public static InspectionProfileManager getInstance() {
        return INSTANCE;
    }

    /**
     * Each call makes a new profile of global inspections alone; IntelliJ shares one.
     */
    public InspectionProfileImpl getCurrentProfile() {
        return new InspectionProfileImpl("Default", ExtensionPointName.<InspectionProfileEntry>create("com.intellij.globalInspection")
                .getExtensionList().stream().map(InspectionToolWrapper::new).collect(Collectors.toList()));
    }
}
