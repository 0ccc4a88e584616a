package com.obrolin.intellij.usages.groups;

import com.obrolin.intellij.usages.ObrolinUsage;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.rules.UsageGroupingRule;
import com.intellij.util.PlatformIcons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups Obrolin usages by the folder of their file, e.g. "src/main/java/a" for
 * "src/main/java/a/B.java"; files at the top are not grouped.
 */
public class ObrolinPathGroupingRule implements UsageGroupingRule {
    @Nullable
    @Override
    public UsageGroup groupUsage(@NotNull Usage usage) {
        String path = usage instanceof ObrolinUsage ? ((ObrolinUsage) usage).bookmark.filepath : null;
        int slash = path == null ? -1 : path.lastIndexOf('/');
        return slash <= 0 ? null : new ObrolinLabelUsageGroup(usage, path.substring(0, slash), PlatformIcons.SOURCE_FOLDERS_ICON);
    }
}
