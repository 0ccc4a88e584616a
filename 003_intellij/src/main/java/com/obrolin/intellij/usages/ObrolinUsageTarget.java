package com.obrolin.intellij.usages;

import com.intellij.find.FindModel;
import com.intellij.openapi.project.Project;
import com.intellij.usages.UsageTarget;

/**
 * What an Obrolin usage view was searched for, as the project's find model describes it.
 */
public class ObrolinUsageTarget implements UsageTarget {
    private final Project project;
    private final FindModel findModel;

    public ObrolinUsageTarget(Project project, FindModel findModel) {
        this.project = project;
        this.findModel = findModel;
    }
}
