// Stand-in for IntelliJ IDEA: colored text fragments.
package com.intellij.ui;

public class SimpleColoredText {
    private final String text;

    public SimpleColoredText(String fragment, SimpleTextAttributes attributes) {
        this.text = fragment;
    }

    public void appendToComponent(SimpleColoredComponent component) {
        // Drops the fragment's attributes, unlike IntelliJ.
        component.append(text, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }

    @Override
    public String toString() {
        return text;
    }
}
