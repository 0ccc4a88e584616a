// Stand-in for IntelliJ IDEA: hint components.
package com.intellij.codeInsight.hint;

import java.awt.Color;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;

public class HintUtil {
    public static JComponent createInformationLabel(String text) {
        // A plain label here, without the platform's hint styling.
        return new JLabel(text);
    }

    public static Border createHintBorder() {
        return BorderFactory.createLineBorder(Color.GRAY);
    }

    public static com.intellij.ui.SimpleColoredComponent createInformationComponent() {
        return new com.intellij.ui.SimpleColoredComponent();
    }
}
