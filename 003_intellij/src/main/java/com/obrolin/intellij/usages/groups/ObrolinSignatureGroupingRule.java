/*
 * Puts each Obrolin usage whose bookmark has a signature into a group named by that signature, so
 * usages that share a signature can be gathered together; other usages get no group from this
 * rule.
 */
package com.obrolin.intellij.usages.groups;

import com.obrolin.intellij.usages.ObrolinUsage;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.rules.UsageGroupingRule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds a signature level for Obrolin usages whose bookmark carries a signature.
 */
public class ObrolinSignatureGroupingRule implements UsageGroupingRule {
    @Nullable
    @Override
    public UsageGroup groupUsage(@NotNull Usage usage) {
        if (usage instanceof ObrolinUsage) {
            ObrolinUsage cu = (ObrolinUsage) usage;
            String sig = cu.bookmark.getSignature();
            // A null signature returns null, so that usage gets no signature level rather than a
            // group with no name.
            if (sig == null) return null;
            return new ObrolinSignatureUsageGroup(usage, sig);
        } else
            return null;
    }
}
