/*
 * Exposes counts of source files, types and local types. Its default methods copy each count into
 * an event payload, paired with a bucket property computed by StatisticsUtils.
 */
package com.obrolin.intellij.common.local;

import com.obrolin.intellij.common.SimplePropertiesContainer;
import com.obrolin.intellij.common.utils.StatisticsUtils;

public interface LearningStatistics {

  String TOTAL_SRC_FILES_EVENT_PROPERTY = "numberOfSourceFiles";
  String SRC_FILES_BUCKET_EVENT_PROPERTY = "numberOfSourceFilesBucket";
  String TOTAL_TYPES_EVENT_PROPERTY = "numberOfTypes";
  String TYPES_BUCKET_EVENT_PROPERTY = "numberOfTypesBucket";
  String TOTAL_LOCAL_TYPES_EVENT_PROPERTY = "numberOfLocalTypes";
  String LOCAL_TYPES_BUCKET_EVENT_PROPERTY = "numberOfLocalTypesBucket";

  int getTotalSourceFiles();

  int getTotalTypes();

  int getTotalLocalTypes();

  /**
   * Source files are bucketed with getSizeBucket, whereas fillPayloadWithTotalTypes uses
   * getTypeBucket for both of its counts.
   */
  default void fillPayloadWithTotalSourceFiles(SimplePropertiesContainer payload) {
    payload.setProperty(TOTAL_SRC_FILES_EVENT_PROPERTY, getTotalSourceFiles());
    payload.setProperty(SRC_FILES_BUCKET_EVENT_PROPERTY, StatisticsUtils.getSizeBucket(getTotalSourceFiles()));
  }

  /**
   * Writes four properties, the raw and bucketed totals for all types and for local types. Each
   * getter is called twice, once for the number and once for its bucket.
   */
  default void fillPayloadWithTotalTypes(SimplePropertiesContainer payload) {
    payload.setProperty(TOTAL_TYPES_EVENT_PROPERTY, getTotalTypes());
    payload.setProperty(TYPES_BUCKET_EVENT_PROPERTY, StatisticsUtils.getTypeBucket(getTotalTypes()));

    payload.setProperty(TOTAL_LOCAL_TYPES_EVENT_PROPERTY, getTotalLocalTypes());
    payload.setProperty(LOCAL_TYPES_BUCKET_EVENT_PROPERTY, StatisticsUtils.getTypeBucket(getTotalLocalTypes()));
  }
}
