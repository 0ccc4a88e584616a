// Stand-in for IntelliJ IDEA: a highlighter of an editor's markup.
package com.intellij.openapi.editor.markup;

public interface RangeHighlighter {
    GutterIconRenderer getGutterIconRenderer();

    void setGutterIconRenderer(GutterIconRenderer renderer);
}
