/*
 * Empty interface, so implementing it only tags a type and adds no behavior.
 */
package com.obrolin.intellij.common.completion;

public interface NewlineAssignmentCompletion {
}
