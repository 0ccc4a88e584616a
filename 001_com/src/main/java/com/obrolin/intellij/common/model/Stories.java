/*
 * Carries a Result and a measurement value together with lists of stories, manual stories and
 * predictions. The story getters turn a missing list into an empty one, while getPredictions can
 * return null, so callers should test hasPredictions first.
 */
package com.obrolin.intellij.common.model;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Stories implements IMeasureableResult {
    List<Story> stories;
    List<Story> manualStories;

    List<Story.Prediction> predictions;

    /**
     * Stays 0 until setMeasurementValue is called.
     */
    private long measurementValue;
    private Result result;

    public Stories(Result result) {
        this.setResult(result);
    }

    public List<Story> getManualStories() {
        return this.manualStories != null ? manualStories : Collections.emptyList();
    }

    public void setManualStories(@NotNull List<Story> manualStories) {
        this.manualStories = manualStories;
    }

    /**
     * May return null when predictions were never set, unlike getStories and getManualStories.
     */
    public List<Story.Prediction> getPredictions() {
        return predictions;
    }

    public void setPredictions(List<Story.Prediction> predictions) {
        this.predictions = predictions;
    }

    @NotNull
    public List<Story> getStories() {
        return this.stories != null ? this.stories : Collections.emptyList();
    }

    public void setStories(@NotNull List<Story> stories) {
        this.stories = stories;
    }

    /**
     * Checks the field directly, so a null list and an empty list both give false.
     */
    public boolean hasStories() {
        return stories != null && !stories.isEmpty();
    }

    public boolean hasPredictions() {
        return predictions != null && !predictions.isEmpty();
    }

    @Override
    public long getMeasurementValue() {
        return measurementValue;
    }

    @Override
    public void setMeasurementValue(long measureable) {
        this.measurementValue = measureable;
    }

    @Override
    public Result getResult() {
        return result;
    }

    @Override
    public void setResult(Result result) {
        this.result = result;
    }
}
