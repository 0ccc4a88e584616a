// Stand-in for IntelliJ IDEA: groups usages by scope.
package com.intellij.usages.impl.rules;

import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.rules.UsageGroupingRule;

public class UsageScopeGroupingRule implements UsageGroupingRule {
    @Override
    public UsageGroup groupUsage(Usage usage) {
        return null;
    }
}
