// Stand-in for IntelliJ IDEA: a range of text offsets.
package com.intellij.openapi.util;

public class TextRange implements Segment {
    private final int startOffset;
    private final int endOffset;

    /**
     * Unchecked here; IntelliJ asserts 0 <= start <= end.
     */
    public TextRange(int startOffset, int endOffset) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    @Override
    public int getStartOffset() {
        return startOffset;
    }

    @Override
    public int getEndOffset() {
        return endOffset;
    }

    public static TextRange create(int startOffset, int endOffset) {
        return new TextRange(startOffset, endOffset);
    }
}
