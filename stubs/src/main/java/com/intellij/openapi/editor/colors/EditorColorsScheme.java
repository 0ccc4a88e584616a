// Stand-in for IntelliJ IDEA: an editor colour scheme (light, 12 pt).
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;
import java.awt.Color;
import java.awt.Font;

public class EditorColorsScheme {
    private int editorFontSize = 12;

    public Color getDefaultBackground() {
        return Color.WHITE;
    }

    public Color getDefaultForeground() {
        return Color.BLACK;
    }

    public int getEditorFontSize() {
        return editorFontSize;
    }

    public void setEditorFontSize(int size) {
        editorFontSize = size;
    }

    /**
     * Ignores type, so every style gives a plain monospaced font, while IntelliJ gives each style
     * its own font.
     */
    public Font getFont(EditorFontType type) {
        return new Font(Font.MONOSPACED, Font.PLAIN, editorFontSize);
    }

    public TextAttributes getAttributes(TextAttributesKey key) {
        return new TextAttributes();
    }

    public String getName() {
        return "Default";
    }
}
