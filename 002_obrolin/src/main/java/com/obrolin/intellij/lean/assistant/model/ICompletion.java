/*
 * Common view of any completion: log text, ranking score and privacy flag.
 */
package com.obrolin.intellij.lean.assistant.model;

public interface ICompletion {

    String toSimpleString();

    double getWeightedScore();

    boolean isPrivate();
}
