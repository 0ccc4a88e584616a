/*
 * Feeds a fixed collection of usages to the usage view's processor in iteration order. Nothing is
 * searched here, and a false answer from the processor ends the feed early.
 */
package com.obrolin.intellij.usages;

import com.intellij.usages.Usage;
import com.intellij.usages.UsageSearcher;
import com.intellij.util.Processor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out usages already found, until the processor asks to stop.
 */
public class ObrolinUsageSearcher implements UsageSearcher {
    /**
     * Kept by reference, not copied.
     */
    private final Collection<Usage> usages;

    public ObrolinUsageSearcher(Collection<Usage> usages) {
        this.usages = usages;
    }

    @Override
    public void generate(@NotNull Processor<Usage> processor) {
        for (Usage usage : usages) {
            if (!processor.process(usage)) {
                return;
            }
        }
    }
}
