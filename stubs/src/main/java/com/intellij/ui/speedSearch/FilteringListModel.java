// Stand-in for IntelliJ IDEA: a list model showing the rows of another that pass a filter.
package com.intellij.ui.speedSearch;

import com.intellij.openapi.util.Condition;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractListModel;
import javax.swing.ListModel;

public class FilteringListModel<T> extends AbstractListModel<T> {
    private final ListModel<T> original;
    private final List<T> shown = new ArrayList<>();
    private Condition<? super T> filter;

    public FilteringListModel(ListModel<T> original) {
        this.original = original;
    }

    /**
     * Copies matching rows once and misses later source changes, unlike IntelliJ, which listens.
     */
    public void setFilter(Condition<? super T> filter) {
        this.filter = filter;
        shown.clear();
        for (int i = 0; i < original.getSize(); i++) {
            T element = original.getElementAt(i);
            if (filter == null || filter.value(element)) shown.add(element);
        }
        fireContentsChanged(this, 0, Integer.MAX_VALUE);
    }

    @Override
    public int getSize() {
        return shown.size();
    }

    @Override
    public T getElementAt(int index) {
        return shown.get(index);
    }
}
