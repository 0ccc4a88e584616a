// Stand-in for IntelliJ IDEA: the usage tree's color scheme.
package com.intellij.usageView;

import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;

public class UsageTreeColorsScheme {
    private static final UsageTreeColorsScheme INSTANCE = new UsageTreeColorsScheme();

    public static UsageTreeColorsScheme getInstance() {
        return INSTANCE;
    }

    public EditorColorsScheme getScheme() {
        return EditorColorsManager.getInstance().getGlobalScheme();
    }
}
