package com.obrolin.intellij.usages.groups;

import com.obrolin.intellij.usages.ObrolinUsage;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.rules.UsageGroupingRule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups Obrolin usages by how they use the searched item (call, variable type...).
 */
public class ObrolinUsageTypeGroupingRule implements UsageGroupingRule {
    @Nullable
    @Override
    public UsageGroup groupUsage(@NotNull Usage usage) {
        return usage instanceof ObrolinUsage ? ObrolinUsageTypeGroup.getUsageGroup(((ObrolinUsage) usage).bookmark.getType()) : null;
    }
}
