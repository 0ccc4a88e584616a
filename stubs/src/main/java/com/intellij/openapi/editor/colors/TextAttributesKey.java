// Stand-in for IntelliJ IDEA: the key of a text style.
package com.intellij.openapi.editor.colors;

public class TextAttributesKey {
    private final String name;

    private TextAttributesKey(String name) {
        this.name = name;
    }

    public static TextAttributesKey createTextAttributesKey(String name) {
        return new TextAttributesKey(name);
    }
}
