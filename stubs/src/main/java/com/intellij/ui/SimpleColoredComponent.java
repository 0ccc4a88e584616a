// Stand-in for IntelliJ IDEA: a component of colored text fragments.
package com.intellij.ui;

import javax.swing.Icon;
import javax.swing.JComponent;

public class SimpleColoredComponent extends JComponent {
    private final StringBuilder text = new StringBuilder();

    public void append(String fragment, SimpleTextAttributes attributes) {
        text.append(fragment);
    }

    /**
     * Ignored here; IntelliJ shows the icon beside the text.
     */
    public void setIcon(Icon icon) {
    }

    @Override
    public String toString() {
        return text.toString();
    }

    public void setIconOnTheRight(boolean iconOnTheRight) {
    }
}
