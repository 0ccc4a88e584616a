package com.obrolin.intellij.lean.assistant.utils;

public class StatisticsUtils {

    /**
     * Limits must stay ascending, because getTimeBucket returns the first limit that is not below
     * the value.
     */
    private static final long[] TIME_BUCKETS_UPPER_LIMIT = new long[]{50, 100, 250, 500, 750, 1000, 1500, 2000, 3000, 4000, 5000};
    private static final String[] timeBucketsStr = new String[TIME_BUCKETS_UPPER_LIMIT.length + 1];

    static {
        long lower = 0;
        for (int i = 0; i < TIME_BUCKETS_UPPER_LIMIT.length; i++) {
            long upper = TIME_BUCKETS_UPPER_LIMIT[i];
            // This builds "0-50", "51-100", … "4001-5000", then "5001 and above".
            timeBucketsStr[i] = lower + "-" + upper;
            lower = upper + 1;
        }
        timeBucketsStr[TIME_BUCKETS_UPPER_LIMIT.length] = lower + " and above";
    }

    public static String getTimeBucket(long evalTime) {
        String evalTimeBucket = timeBucketsStr[TIME_BUCKETS_UPPER_LIMIT.length];
        for (int i = 0; i < TIME_BUCKETS_UPPER_LIMIT.length; i++) {
            // Limits are inclusive: 50 gives "0-50", 51 gives "51-100". Negative values fall in
            // "0-50".
            if (evalTime <= TIME_BUCKETS_UPPER_LIMIT[i]) {
                evalTimeBucket = timeBucketsStr[i];
                break;
            }
        }
        return evalTimeBucket;
    }
}
