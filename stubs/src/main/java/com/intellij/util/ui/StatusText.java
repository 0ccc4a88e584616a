// Stand-in for IntelliJ IDEA: the text an empty component shows.
package com.intellij.util.ui;

public class StatusText {
    public static final String DEFAULT_EMPTY_TEXT = "Nothing to show";
    private String text = DEFAULT_EMPTY_TEXT;

    public StatusText setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    public static final com.intellij.ui.SimpleTextAttributes DEFAULT_ATTRIBUTES = com.intellij.ui.SimpleTextAttributes.REGULAR_ATTRIBUTES;
}
