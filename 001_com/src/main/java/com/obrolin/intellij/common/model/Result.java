/*
 * Possible outcomes of an operation: empty, ignored, error or success.
 */
package com.obrolin.intellij.common.model;

public enum Result {
    EMPTY, IGNORED, ERROR, SUCCESS
}
