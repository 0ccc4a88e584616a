// Stand-in for IntelliJ IDEA: shows usages in the usage view; prints the tab and its usages.
package com.intellij.usages;

import com.intellij.openapi.project.Project;

import java.util.Arrays;

public class UsageViewManager {
    public static UsageViewManager getInstance(Project project) {
        UsageViewManager manager = project.getService(UsageViewManager.class);
        return manager != null ? manager : new UsageViewManager();
    }

    public UsageView showUsages(UsageTarget[] targets, Usage[] usages, UsageViewPresentation presentation) {
        System.out.println("[usages] " + presentation.getTabText() + ": " + usages.length + " usages");
        for (Usage usage : usages) {
            System.out.println("[usages]   " + Arrays.toString(usage.getPresentation().getText()));
        }
        return new UsageView() {
        };
    }
}
