// Stand-in for IntelliJ IDEA: an editor's highlighters.
package com.intellij.openapi.editor.markup;

public interface MarkupModel {
    RangeHighlighter addLineHighlighter(int line, int layer, TextAttributes attributes);

    RangeHighlighter[] getAllHighlighters();

    void removeHighlighter(RangeHighlighter highlighter);

    /**
     * Adds nothing and returns null by default here, unlike IntelliJ.
     */
    default RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes textAttributes, HighlighterTargetArea targetArea) {
        return null;
    }
}
