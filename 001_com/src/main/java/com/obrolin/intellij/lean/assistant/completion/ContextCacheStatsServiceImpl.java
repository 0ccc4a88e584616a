/*
 * Reports cache request, hit and miss counts as deltas since the previous report. Each call to
 * getDeltaCacheStats adds up the current totals from every open project's InvocationContextHelper
 * into the intermediate counters. It then subtracts the totals saved by the last call, saves the
 * new totals and zeroes the intermediates for the next sum.
 */
package com.obrolin.intellij.lean.assistant.completion;

import com.obrolin.intellij.common.completion.ContextCacheStatsService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import org.jetbrains.annotations.NotNull;

public class ContextCacheStatsServiceImpl implements ContextCacheStatsService {

    /**
     * These three hold the totals seen at the previous report, and serve as the baseline that each
     * delta is measured from.
     */
    private long myHitCount = 0;
    private long myMissCount = 0;
    private long myRequestCount = 0;
    private long intermediateHitCount = 0;
    private long intermediateMissCount = 0;
    private long intermediateRequestCount=0;

    @Override
    public DeltaCacheStats getDeltaCacheStats() {
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            InvocationContextHelper invocationContextHelper = InvocationContextHelper.getInstance(project);
            if (invocationContextHelper != null) {
                updateProjectStats(invocationContextHelper);
            }
        }
        // Example: if the last call summed 10 requests and the open projects now report 14 in
        // total, reqDelta is 4. A project that closed drops out of the sum, so a delta can be
        // negative.
        long reqDelta = intermediateRequestCount - myRequestCount;
        long hitDelta = intermediateHitCount - myHitCount;
        long missDelta = intermediateMissCount - myMissCount;
        DeltaCacheStats deltaCacheStats = new DeltaCacheStats(reqDelta, hitDelta, missDelta);
        myRequestCount = intermediateRequestCount;
        myHitCount = intermediateHitCount;
        myMissCount = intermediateMissCount;
        resetIntermediateValues();
        return deltaCacheStats;
    }

    void updateProjectStats(@NotNull InvocationContextHelper invocationContextHelper) {
        InvocationContextHelper.ConsolidatedCacheStats cacheStats = invocationContextHelper.getCacheStats();
        intermediateRequestCount += cacheStats.requestCount();
        intermediateHitCount += cacheStats.hitCount();
        intermediateMissCount += cacheStats.missCount();
    }

    private void resetIntermediateValues() {
        intermediateRequestCount=0;
        intermediateHitCount = 0;
        intermediateMissCount = 0;
    }

}
