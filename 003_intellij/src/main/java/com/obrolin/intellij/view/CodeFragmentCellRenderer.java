/*
 * Renders each CodeFragment list entry as one panel: the fragment's title and an origin icon on
 * top, the wrapped code summary in the middle and a separator below. A single panel and its child
 * components are built once and reused for every cell, so each call overwrites the text, icon and
 * colours. The font and the unselected colours come from static fields shared by all instances.
 * The font is read only in the constructor, so setCellFont must run before construction to take
 * effect.
 */
package com.obrolin.intellij.view;

import com.obrolin.service.model.CodeFragment;
import com.obrolin.service.model.Snippet;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

class CodeFragmentCellRenderer extends JLabel implements ListCellRenderer {
    @NotNull
    private final JPanel p = new JPanel();
    @NotNull
    private final JTextArea ta;
    @NotNull
    private final JPanel originPanel;
    @NotNull
    private final JLabel origin;
    @NotNull
    private final JLabel originName;

    private static Font cellFont;
    private static Color cellBackground;
    private static Color cellForeground;

    public static void setCellForeground(Color cellForeground) {
        CodeFragmentCellRenderer.cellForeground = cellForeground;
    }

    public static void setCellBackground(Color cellBackground) {
        CodeFragmentCellRenderer.cellBackground = cellBackground;
    }

    public static void setCellFont(Font f) {
        CodeFragmentCellRenderer.cellFont = f;
    }

    public CodeFragmentCellRenderer() {
        p.setLayout(new BorderLayout(0, 1));
        origin = new JLabel("");
        originName = new JLabel("");
        originPanel = new JPanel(new BorderLayout(0, 1));
        originPanel.add(origin, BorderLayout.EAST);
        originPanel.add(originName, BorderLayout.WEST);
        // The 12-pixel right inset keeps the origin icon off the panel's right edge.
        originPanel.setBorder(new EmptyBorder(0, 0, 0, 12));
        JSeparator separator = new JSeparator();
        separator.setBackground(UIUtil.getSeparatorBackground());

        this.ta = new JTextArea();
        // Word wrapping lets long summaries grow the cell's height instead of being cut off at the
        // list width.
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        if (cellFont != null) {
            ta.setFont(cellFont);
        }
        ta.setForeground(UIUtil.getLabelForeground());
        p.add(ta, BorderLayout.CENTER);
        p.add(separator, BorderLayout.SOUTH);
        p.add(originPanel, BorderLayout.NORTH);

    }

    @Override
    @NotNull
    public Component getListCellRendererComponent(@NotNull JList list, Object valueObj, int index, boolean isSelected, boolean hasFocus) {
        // A value that is not a fragment gets the shared panel with whatever content the previous
        // call left in it.
        if (!(valueObj instanceof CodeFragment)) {
            return this.p;
        }

        CodeFragment value = (CodeFragment) valueObj;
        ta.setText(value.codeSummary());
        originName.setText(value.urlTitle());
        originPanel.setVisible(true);
        // Snippet instances show the box icon; every other CodeFragment shows the GitHub icon.
        if (value instanceof Snippet) {
            origin.setIcon(ObrolinIcons.BOX);
        } else {
            origin.setIcon(ObrolinIcons.GITHUB_WHITE);
        }
        // Colours are set on every call because the shared text area keeps the last cell's colours
        // otherwise.
        if (isSelected) {
            ta.setBackground(list.getSelectionBackground());
            ta.setForeground(list.getSelectionForeground());
        } else {
            // Unselected cells use the static colours, which stay null until their setters run.
            ta.setBackground(cellBackground);
            ta.setForeground(cellForeground);
        }

        return this.p;
    }
}
