/*
 * Table model that lays out one list as a single row when horizontal and as a single column
 * otherwise, mapping the column or row index to the list index. Every column reports the same
 * class, and every cell is editable. The list is held by reference and the model fires no change
 * events itself.
 */
package com.obrolin.intellij.lean.assistant.ui;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class SingleDimensionalTableModel<T> extends AbstractTableModel {

    private final boolean isHorizontal;
    private final List<T> items;
    private Class<T> typeParameterClass;

    public SingleDimensionalTableModel(final List<T> items, final Class<T> typeParameterClass, final boolean horizontal) {
        this.isHorizontal = horizontal;
        this.items = items;
        this.typeParameterClass = typeParameterClass;
    }

    @Override
    public int getRowCount() {
        return this.isHorizontal ? 1 : this.items.size();
    }

    @Override
    public int getColumnCount() {
        return this.isHorizontal ? this.items.size() : 1;
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        // Example: a horizontal model with three items returns items.get(2) for cell (0, 2).
        return this.items.get(this.isHorizontal ? columnIndex : rowIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return this.typeParameterClass;
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        return true;
    }

}
