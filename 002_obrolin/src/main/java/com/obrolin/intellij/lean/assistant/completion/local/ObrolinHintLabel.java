/*
 * Panel that shows a given SimpleColoredComponent in its center, takes on that component's
 * background, and hands focus requests to whichever child it currently holds.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.intellij.ui.SimpleColoredComponent;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Helper class, used to show a label to the user but in a fancy way.
 */
public class ObrolinHintLabel extends JPanel {

    private JEditorPane myPane;
    private SimpleColoredComponent myColored;

    private ObrolinHintLabel() {
        setLayout(new BorderLayout());
    }

    ObrolinHintLabel(@NotNull final SimpleColoredComponent component) {
        this();
        setText(component);
    }

    @Override
    public boolean requestFocusInWindow() {
        // Focus goes to the held child first; the panel itself takes focus only when it holds
        // neither.
        if (myPane != null) {
            return myPane.requestFocusInWindow();
        } else if (myColored != null) {
            return myColored.requestFocusInWindow();
        }
        return super.requestFocusInWindow();
    }

    private void setText(@NotNull final SimpleColoredComponent colored) {
        // The old child is removed before adding, so the center slot never holds two.
        clearText();
        myColored = colored;
        add(myColored, BorderLayout.CENTER);
        // Opaque with the child's background so the panel's edges match the label.
        setOpaque(true);
        setBackground(colored.getBackground());
        // Relays out after the child change, then redraws.
        revalidate();
        repaint();
    }

    private void clearText() {
        if (myPane != null) {
            remove(myPane);
            myPane = null;
        }
        if (myColored != null) {
            remove(myColored);
            myColored = null;
        }
    }
}
