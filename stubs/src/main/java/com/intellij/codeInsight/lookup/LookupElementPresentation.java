// Stand-in for IntelliJ IDEA: how a lookup item is drawn.
package com.intellij.codeInsight.lookup;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class LookupElementPresentation {
    private String itemText;
    private String typeText;
    private Icon icon;
    private boolean itemTextBold;
    private Color itemTextForeground;
    private final List<TextFragment> tail = new ArrayList<>();

    public String getItemText() {
        return itemText;
    }

    public void setItemText(String itemText) {
        this.itemText = itemText;
    }

    public String getTypeText() {
        return typeText;
    }

    public void setTypeText(String typeText) {
        this.typeText = typeText;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public void setItemTextBold(boolean bold) {
        itemTextBold = bold;
    }

    /**
     * Ignored here; the platform records italic item text.
     */
    public void setItemTextItalic(boolean italic) {
    }

    /**
     * Ignored here; the platform records strikeout.
     */
    public void setStrikeout(boolean strikeout) {
    }

    public void setItemTextForeground(Color color) {
        itemTextForeground = color;
    }

    public List<TextFragment> getTailFragments() {
        return new ArrayList<>(tail);
    }

    public String getTailText() {
        StringBuilder text = new StringBuilder();
        tail.forEach(f -> text.append(f.text));
        return text.length() == 0 ? null : text.toString();
    }

    public void clearTail() {
        tail.clear();
    }

    public void setTailText(String text) {
        clearTail();
        if (text != null) appendTailText(text, false);
    }

    public void setTailText(String text, Color foreground) {
        clearTail();
        appendTailText(new TextFragment(text, false, false, foreground));
    }

    public void appendTailText(String text, boolean grayed) {
        appendTailText(new TextFragment(text, grayed, false, null));
    }

    public void appendTailTextItalic(String text, boolean grayed) {
        appendTailText(new TextFragment(text, grayed, true, null));
    }

    private void appendTailText(TextFragment fragment) {
        tail.add(fragment);
    }

    // One piece of the tail text.
    public static class TextFragment {
        public final String text;
        private final boolean grayed;
        private final boolean italic;
        private final Color foreground;

        TextFragment(String text, boolean grayed, boolean italic, Color foreground) {
            this.text = text;
            this.grayed = grayed;
            this.italic = italic;
            this.foreground = foreground;
        }

        public boolean isGrayed() {
            return grayed;
        }

        public boolean isItalic() {
            return italic;
        }

        public Color getForegroundColor() {
            return foreground;
        }
    }
}
