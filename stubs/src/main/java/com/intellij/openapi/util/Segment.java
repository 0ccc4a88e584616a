// Stand-in for IntelliJ IDEA: a text range's bounds.
package com.intellij.openapi.util;

public interface Segment {
    int getStartOffset();

    int getEndOffset();
}
