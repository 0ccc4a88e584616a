/*
 * Outcome of a completion request, set on each Completions batch when it is constructed.
 */
package com.obrolin.intellij.lean.assistant.model;

public enum Result {
    EMPTY,
    IGNORED,
    ERROR,
    SUCCESS
}
