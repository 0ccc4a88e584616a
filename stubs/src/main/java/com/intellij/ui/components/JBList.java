// Stand-in for IntelliJ IDEA: the IDE's list component.
package com.intellij.ui.components;

import javax.swing.ListModel;
import com.intellij.util.ui.StatusText;
import javax.swing.JList;

public class JBList<E> extends JList<E> {

    private final StatusText emptyText = new StatusText();

    public JBList() {
    }

    public JBList(ListModel<E> model) {
        super(model);
    }

    public StatusText getEmptyText() {
        return emptyText;
    }

    public void setEmptyText(String text) {
        emptyText.setText(text);
    }

    /**
     * Does nothing here; IntelliJ toggles expanding cut-off items.
     */
    public void setExpandableItemsEnabled(boolean enabled) {
    }
}
