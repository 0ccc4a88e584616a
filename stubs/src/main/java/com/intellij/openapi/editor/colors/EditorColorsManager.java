// Stand-in for IntelliJ IDEA: the editor colour scheme; the stand-in's is light.
package com.intellij.openapi.editor.colors;

public class EditorColorsManager {
    private static final EditorColorsManager INSTANCE = new EditorColorsManager();

    public static EditorColorsManager getInstance() {
        return INSTANCE;
    }

    public boolean isDarkEditor() {
        return false;
    }

    private final EditorColorsScheme globalScheme = new EditorColorsScheme();

    public EditorColorsScheme getGlobalScheme() {
        return globalScheme;
    }
}
