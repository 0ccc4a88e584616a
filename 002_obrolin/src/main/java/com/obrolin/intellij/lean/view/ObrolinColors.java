package com.obrolin.intellij.lean.view;

import com.intellij.ui.JBColor;

import java.awt.Color;

public class ObrolinColors {

    /**
     * The first colour is used with light themes and the second with dark themes.
     */
    public static final JBColor METHOD_COMPLETION_TEXT_COLOR = new JBColor(Color.BLUE, Color.WHITE);
}
