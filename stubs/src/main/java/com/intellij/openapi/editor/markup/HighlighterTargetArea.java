// Stand-in for IntelliJ IDEA: what part of a line a highlighter covers.
package com.intellij.openapi.editor.markup;

public enum HighlighterTargetArea {
    EXACT_RANGE, LINES_IN_RANGE
}
