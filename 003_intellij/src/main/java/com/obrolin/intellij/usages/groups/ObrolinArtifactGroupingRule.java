/*
 * Puts each Obrolin usage under a library-icon group labelled with its bookmark's artifact name.
 * Usages of other kinds, and those without an artifact name, get no group from this rule.
 */
package com.obrolin.intellij.usages.groups;

import com.obrolin.intellij.usages.ObrolinUsage;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.rules.UsageGroupingRule;
import com.intellij.util.PlatformIcons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups Obrolin usages by the artifact (jar, module) their bookmark is in.
 */
public class ObrolinArtifactGroupingRule implements UsageGroupingRule {
    @Nullable
    @Override
    public UsageGroup groupUsage(@NotNull Usage usage) {
        if (!(usage instanceof ObrolinUsage) || ((ObrolinUsage) usage).bookmark.artifactName == null) {
            return null;
        }
        // Usages with the same artifact name merge, because label groups are equal by text.
        return new ObrolinLabelUsageGroup(usage, ((ObrolinUsage) usage).bookmark.artifactName, PlatformIcons.LIBRARY_ICON);
    }
}
