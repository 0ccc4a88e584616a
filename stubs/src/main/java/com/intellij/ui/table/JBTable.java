// Stand-in for IntelliJ IDEA: a table.
package com.intellij.ui.table;

import javax.swing.JTable;

public class JBTable extends JTable {
    public JBTable() {
    }

    private final com.intellij.util.ui.StatusText emptyText = new com.intellij.util.ui.StatusText();

    public com.intellij.util.ui.StatusText getEmptyText() {
        return emptyText;
    }

    /**
     * Fresh inert handler each call; settings on it vanish.
     */
    public com.intellij.ui.ExpandableItemsHandler<?> getExpandableItemsHandler() {
        return new com.intellij.ui.ExpandableItemsHandler<>();
    }

    public void setStriped(boolean striped) {
    }
}
