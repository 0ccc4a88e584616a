/*
 * Counts how often each method call in context is observed and turns those counts into relative
 * frequencies. Callers feed observations one at a time through process. getDistribution divides
 * each count by the sum of all counts, and getFrequencies returns the live count map itself.
 */
package com.obrolin.intellij.lean.local;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.local.contexts.MethodCallInContext;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class NaiveClassModel implements Serializable {
    private static final long serialVersionUID = -4301413309377106522L;

    private Map<MethodCallInContext, Integer> frequencies = new HashMap<>();

    public NaiveClassModel() {
    }

    public void process(@NotNull MethodCallInContext signatureAndItemContext) {
        // A missing key starts at 1, so every stored count is at least 1, and contexts equal by
        // equals and hashCode share a single entry.
        frequencies.compute(signatureAndItemContext,
                (x, y) -> {
                    if (y == null) {
                        return 1;
                    } else {
                        return y + 1;
                    }
                });
    }

    public void dumpHistogram() {
        frequencies.entrySet()
                .forEach(x -> ObrolinUtils.LOG.debug(x.toString() + " -> " + x.getValue()));
    }

    @NotNull
    public Map<MethodCallInContext, Double> getDistribution() {
        Map<MethodCallInContext, Double> normalized = new HashMap<>();
        // Example: counts 3 and 1 give a total of 4, so the shares are 0.75 and 0.25. With no
        // observations the total is 0, and an empty immutable map is returned so that nothing is
        // divided by zero.
        int total = frequencies.values().stream().reduce(0, Integer::sum);
        if (total == 0) {
            ObrolinUtils.LOG.debug("total was 0");
            return Collections.emptyMap();
        }
        frequencies.entrySet().forEach(e -> {
            double freq = ((double) e.getValue()) / total;
            normalized.put(e.getKey(), freq);
            ObrolinUtils.LOG.debug(e.toString() + " -> " + freq);
        });
        return normalized;
    }

    public Map<MethodCallInContext, Integer> getFrequencies() {
        return frequencies;
    }
}
