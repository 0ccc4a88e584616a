/*
 * Acts as both renderer and editor for table cells, building a fresh cell object from each value
 * through the supplied creator function, with false when rendering and true when editing. After
 * each render it queues a resize of that cell's row or column to the cell's preferred size plus 20
 * pixels, depending on the orientation. The editor remembers the value it was last given and
 * returns it as the editor value, and every cell reports itself editable.
 */
package com.obrolin.intellij.lean.assistant.ui;

import java.awt.Component;
import java.util.EventObject;
import java.util.function.BiFunction;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class InteractableCellRenderer<TItem, TCell extends ObrolinJBTableCell>
    extends AbstractCellEditor
    implements TableCellEditor, TableCellRenderer {

  private final BiFunction<TItem, Boolean, TCell> cellCreator;

  private TItem item;

  private final int orientation;

  /**
   * Any orientation other than VERTICAL or HORIZONTAL falls back to VERTICAL.
   */
  public InteractableCellRenderer(final BiFunction<TItem, Boolean, TCell> cellCreator, final int orientation) {
    this.cellCreator = cellCreator;
    boolean isValid = orientation == SwingConstants.VERTICAL || orientation == SwingConstants.HORIZONTAL;

    if (isValid) {
      this.orientation = orientation;
    } else {
      this.orientation = SwingConstants.VERTICAL;
    }

  }

  @Override
  public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {

    @SuppressWarnings("unchecked")
    final TCell cell = this.cellCreator.apply((TItem) value, false);

    // The resize runs after the current rendering call, so the row and column indexes are checked
    // against the table's counts at that later time. Example: a preferred height of 40 gives row
    // height 60, and an equal existing size is left untouched.
    SwingUtilities.invokeLater(() -> {
      if (this.orientation == SwingConstants.VERTICAL) {
        if (row < table.getRowCount()) {
          int newHeight = cell.getPreferredHeight() + 20;
          if (table.getRowHeight(row) != newHeight) {
            table.setRowHeight(row, newHeight);
          }
        }
      } else if (this.orientation == SwingConstants.HORIZONTAL) {
        if (column < table.getColumnModel().getColumnCount()) {
          TableColumn tableColumn = table.getColumnModel().getColumn(column);
          int newWidth = cell.getPreferredWidth() + 20;
          if (tableColumn.getWidth() != newWidth) {
            tableColumn.setPreferredWidth(newWidth);
          }
        }
      }
    });

    return cell.getComponent();
  }

  @Override
  public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
    this.item = (TItem) value;
    return this.cellCreator.apply((TItem) value, true).getComponent();
  }

  @Override
  public Object getCellEditorValue() {
    return this.item;
  }

  @Override
  public boolean isCellEditable(final EventObject anEvent) {
    return true;
  }
}
