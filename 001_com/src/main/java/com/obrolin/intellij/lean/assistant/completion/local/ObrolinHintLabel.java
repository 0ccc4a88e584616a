/*
 * Swing panel that shows one SimpleColoredComponent in the center of a BorderLayout, taking on
 * that component's background and making itself opaque. Focus requests are passed to the content
 * it holds.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.intellij.ui.SimpleColoredComponent;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class ObrolinHintLabel extends JPanel {
    private JEditorPane myPane;
    private SimpleColoredComponent myColored;

    private ObrolinHintLabel() {
        this.setLayout(new BorderLayout());
    }

    ObrolinHintLabel(@NotNull SimpleColoredComponent component) {
        this();
        this.setText(component);
    }

    @Override
    public boolean requestFocusInWindow() {
        // Focus goes to the editor pane if one is set, then to the colored component, and only
        // otherwise to the panel itself.
        if (this.myPane != null) {
            return this.myPane.requestFocusInWindow();
        } else {
            return this.myColored != null ? this.myColored.requestFocusInWindow() : super.requestFocusInWindow();
        }
    }

    private void setText(@NotNull SimpleColoredComponent colored) {
        // The previous content is removed first, so the panel never holds more than one child.
        this.clearText();
        this.myColored = colored;
        this.add(this.myColored, "Center");
        this.setOpaque(true);
        this.setBackground(colored.getBackground());
        this.revalidate();
        this.repaint();
    }


    private void clearText() {
        if (this.myPane != null) {
            this.remove(this.myPane);
            this.myPane = null;
        }

        if (this.myColored != null) {
            this.remove(this.myColored);
            this.myColored = null;
        }

    }
}
