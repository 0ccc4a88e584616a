// Stand-in for IntelliJ IDEA: a colour with a dark-theme variant (the light one is used).
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
    public JBColor(Color regular, Color dark) {
        super(regular.getRGB(), true);
    }
}
