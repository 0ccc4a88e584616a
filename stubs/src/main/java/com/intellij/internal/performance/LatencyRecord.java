// Stand-in for IntelliJ IDEA: a record of latency samples.
package com.intellij.internal.performance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LatencyRecord {
    private final List<Long> samples = new ArrayList<>();

    public synchronized void update(long latencyInMs) {
        samples.add(latencyInMs);
    }

    public synchronized long percentile(int n) {
        if (samples.isEmpty()) {
            return 0;
        }
        List<Long> sorted = new ArrayList<>(samples);
        Collections.sort(sorted);
        return sorted.get(Math.min(sorted.size() - 1, sorted.size() * n / 100));
    }

    public synchronized List<Long> getSamples() {
        return new ArrayList<>(samples);
    }
}
