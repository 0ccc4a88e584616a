// Stand-in for IntelliJ IDEA: expands cut-off cells of a table or list.
package com.intellij.ui;

public class ExpandableItemsHandler<T> {
    public void setEnabled(boolean enabled) {
    }
}
