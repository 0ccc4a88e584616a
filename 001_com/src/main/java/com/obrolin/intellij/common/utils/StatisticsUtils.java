/*
 * Turns times, counts and file sizes into range labels such as "101-250" or "5001 and above" by
 * finding the first upper limit the value does not exceed. Time labels are built once in the
 * static block; the other labels are built on each call by getBucket.
 */
package com.obrolin.intellij.common.utils;

public class StatisticsUtils {

    private static final long[] TIME_BUCKETS_UPPER_LIMIT = new long[]{50, 100, 250, 500, 750, 1000, 1500, 2000, 3000, 4000, 5000};
    private static final String[] timeBucketsStr = new String[TIME_BUCKETS_UPPER_LIMIT.length + 1];

    static {
        long lower = 0;
        for (int i = 0; i < TIME_BUCKETS_UPPER_LIMIT.length; i++) {
            long upper = TIME_BUCKETS_UPPER_LIMIT[i];
            timeBucketsStr[i] = lower + "-" + upper;
            // Each range starts one past the previous limit, so every integer falls in exactly
            // one: 0-50, 51-100, ..., 4001-5000, then "5001 and above" in the extra last slot.
            lower = upper + 1;
        }
        timeBucketsStr[TIME_BUCKETS_UPPER_LIMIT.length] = lower + " and above";
    }

    /**
     * Example: 120 passes 50 and 100 and stops at 250, giving "101-250"; 6000 matches no limit and
     * keeps the last label; negative values fall in "0-50".
     */
    public static String getTimeBucket(long evalTime) {
        String evalTimeBucket = timeBucketsStr[TIME_BUCKETS_UPPER_LIMIT.length];
        for (int i = 0; i < TIME_BUCKETS_UPPER_LIMIT.length; i++) {
            if (evalTime <= TIME_BUCKETS_UPPER_LIMIT[i]) {
                evalTimeBucket = timeBucketsStr[i];
                break;
            }
        }
        return evalTimeBucket;
    }

    /**
     * Upper limits for counts of types and of source files, in the same inclusive "lower-upper"
     * form as the time buckets; 0 gets its own bucket.
     */
    private static final long[] COUNT_BUCKETS_UPPER_LIMIT = new long[]{0, 10, 50, 100, 500, 1000, 5000, 10000, 50000};
    /**
     * Upper limits for file sizes in KiB.
     */
    private static final long[] FILE_SIZE_BUCKETS_UPPER_LIMIT = new long[]{10, 100, 1024, 5 * 1024, 10 * 1024, 50 * 1024, 100 * 1024};

    public static String getTypeBucket(int numberOfTypes) {
        return getBucket(numberOfTypes, COUNT_BUCKETS_UPPER_LIMIT);
    }

    public static String getSizeBucket(int numberOfFiles) {
        return getBucket(numberOfFiles, COUNT_BUCKETS_UPPER_LIMIT);
    }

    public static String getFileSizeBucket(int sizeInKiB) {
        return getBucket(sizeInKiB, FILE_SIZE_BUCKETS_UPPER_LIMIT);
    }

    /**
     * With the count limits, 0 gives "0-0", 7 gives "1-10" and 60000 gives "50001 and above"; with
     * the KiB limits, 2000 gives "1025-5120".
     */
    private static String getBucket(long value, long[] upperLimits) {
        long lower = 0;
        for (long upper : upperLimits) {
            if (value <= upper) {
                return lower + "-" + upper;
            }
            lower = upper + 1;
        }
        return lower + " and above";
    }
}
