package com.obrolin.intellij.usages.groups;

import com.obrolin.intellij.psi.PsiUtils;
import com.obrolin.intellij.usages.ObrolinUsage;
import com.obrolin.service.model.Location;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.rules.UsageGroupingRule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups Obrolin usages by the unit they appear in.
 */
public class ObrolinUnitGroupingRule implements UsageGroupingRule {
    @Nullable
    @Override
    public UsageGroup groupUsage(@NotNull Usage usage) {
        if (usage instanceof ObrolinUsage) {
            ObrolinUsage cu = (ObrolinUsage) usage;
            // The unit name falls back in order: the location's unit name, then the unqualified
            // resource name, then the literal "unknown". So every Obrolin usage gets a group.
            Location loc = cu.bookmark.getLocation();
            String unit;
            if (loc != null && loc.unitName != null)
                unit = loc.unitName;
            else {
                String qn = cu.bookmark.resourceFullyQualifiedName;
                if (qn != null)
                    unit = PsiUtils.unqualifyName(qn);
                else {
                    unit = "unknown";
                }
            }
            return new ObrolinUnitUsageGroup(usage, unit);
        } else
            return null;
    }
}
