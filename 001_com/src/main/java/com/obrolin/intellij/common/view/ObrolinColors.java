/*
 * Shared theme-aware colors for the plugin's UI: each JBColor holds one value for light themes
 * (first argument) and one for dark themes (second). isDarkEditor reports whether the current
 * editor color scheme is dark.
 */
package com.obrolin.intellij.common.view;

import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.ui.JBColor;

import java.awt.Color;

public class ObrolinColors {

    public static final JBColor METHOD_COMPLETION_TEXT_COLOR = new JBColor(Color.BLUE, Color.WHITE);
    public static final JBColor LOOKUP_ELEMENT_TEXT_COLOR = new JBColor(Color.GRAY, Color.LIGHT_GRAY);
    public static final JBColor STORIES_SEARCH_CRITERIA_BACKGROUND = new JBColor(new Color(0xE4EDFA), new Color(0x3C4652));
    /**
     * Underlines calls that have Obrolin search hits.
     */
    public static final JBColor MARKER_COLOR = new JBColor(new Color(0x2F80ED), new Color(0x6FA8F5));

    public static boolean isDarkEditor() {
        return EditorColorsManager.getInstance().isDarkEditor();
    }
}
