/*
 * Exposes the invocation-context cache's request, hit and miss counts through an application
 * service. doWithServiceIfExists runs an action only when ObrolinUtils reports the cache enabled
 * and a service is registered, and it returns whether the action ran. DeltaCacheStats holds one
 * set of counts and derives hit and miss rates from them.
 */
package com.obrolin.intellij.common.completion;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.components.ServiceManager;

import java.util.function.Consumer;

public interface ContextCacheStatsService {

    DeltaCacheStats getDeltaCacheStats();

    static ContextCacheStatsService getInstance() {
        return ServiceManager.getService(ContextCacheStatsService.class);
    }

    /**
     * Returns false without calling the action when the cache is off or no service is found.
     */
    static boolean doWithServiceIfExists(Consumer<ContextCacheStatsService> action) {
        if (!ObrolinUtils.isEnableInvocationContextCache()) {
            return false;
        }

        ContextCacheStatsService service = getInstance();
        if (service == null) {
            return false;
        }

        action.accept(service);

        return true;
    }

    class DeltaCacheStats {
        private final long requestCount;
        private final long hitCount;
        private final long missCount;

        public DeltaCacheStats(long requestCount, long hitCount, long missCount) {
            this.requestCount = requestCount;
            this.hitCount = hitCount;
            this.missCount = missCount;
        }

        public long getHitCount() {
            return hitCount;
        }

        public long getMissCount() {
            return missCount;
        }

        public long getRequestCount() {
            return requestCount;
        }

        /**
         * Rounds the fraction to two decimals, and zero requests give 0 instead of dividing. For
         * example, 1 hit of 3 requests gives 33.33 after scaling, which rounds to 33 and then
         * becomes 0.33.
         */
        private double getRate(long value) {
            if (requestCount == 0) return 0;
            return (double)Math.round(((double)value)/requestCount * 100) / 100;
        }

        public double getHitRate() {
            return getRate(hitCount);
        }

        public double getMissRate() {
            return getRate(missCount);
        }
    }
}
