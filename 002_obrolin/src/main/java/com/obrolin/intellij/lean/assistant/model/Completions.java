/*
 * Generic holder for one batch of completions of a single kind, together with its outcome Result
 * and a measurement value.
 */
package com.obrolin.intellij.lean.assistant.model;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class Completions<TCompletion extends ICompletion> {
    /**
     * Has no setter here. shouldNotify is true once it reaches 3, so 2 gives false and 3 gives
     * true.
     */
    int notify;
    List<TCompletion> completions;
    private long measurementValue;
    private Result result;

    public Completions(Result result) {
        this.setResult(result);
    }

    @NotNull
    public List<TCompletion> getCompletions() {
        // A null list comes back as an empty list, so callers can iterate without a null check.
        return completions != null ? completions : Collections.emptyList();
    }

    public boolean hasCompletions() {
        return completions != null && !completions.isEmpty();
    }

    public boolean shouldNotify() {
        return this.notify >= 3;
    }

    public long getMeasurementValue() {
        return measurementValue;
    }

    public void setMeasurementValue(long measurementValue) {
        this.measurementValue = measurementValue;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
