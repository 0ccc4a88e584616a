// Stand-in for IntelliJ IDEA: the context of one run of global inspections.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;

public interface GlobalInspectionContext {
    Project getProject();
}
