// Stand-in for IntelliJ IDEA: a piece of a usage's text with its attributes.
package com.intellij.usages;

import com.intellij.openapi.editor.markup.TextAttributes;

public class TextChunk {
    private final TextAttributes attributes;
    private final String text;

    public TextChunk(TextAttributes attributes, String text) {
        this.attributes = attributes;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
