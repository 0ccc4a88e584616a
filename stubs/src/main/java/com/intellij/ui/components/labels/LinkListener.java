// Stand-in for IntelliJ IDEA: a listener of link clicks.
package com.intellij.ui.components.labels;

public interface LinkListener<T> {
    void linkSelected(LinkLabel<T> source, T linkData);
}
