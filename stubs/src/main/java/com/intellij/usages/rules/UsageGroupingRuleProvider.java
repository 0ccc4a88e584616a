// Stand-in for IntelliJ IDEA: supplies usage grouping rules.
package com.intellij.usages.rules;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.usages.UsageView;

public interface UsageGroupingRuleProvider {
    UsageGroupingRule[] getActiveRules(Project project);

    AnAction[] createGroupingActions(UsageView view);
}
