// Stand-in for IntelliJ IDEA: a rule grouping usages.
package com.intellij.usages.rules;

import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;

public interface UsageGroupingRule {
    UsageGroup groupUsage(Usage usage);
}
