/*
 * Links a search text field to a typeahead dropdown and to search tasks. Each edit cancels the
 * previous background computation and starts a new one that works on the shared list and then
 * asks, on the UI thread, for the popup. Enter cancels any popup and runs the chosen task on a
 * pooled thread. setSearchField must be called before typeahead, rendering or search, because the
 * project lookup and the cell width both read that field.
 */
package com.obrolin.intellij.actions;

import com.obrolin.intellij.tasks.SearchByIdTask;
import com.obrolin.intellij.tasks.SearchTask;
import com.obrolin.intellij.typeahead.TypeaheadElement;
import com.obrolin.intellij.utils.Compatibility;
import com.obrolin.intellij.view.RoundSearchTextField;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Drives the fragment view's search box: typing shows typeahead suggestions in a dropdown, Up and
 * Down pick one, Enter searches the picked suggestion's task or else the typed text.
 */
public class ObrolinSearchFieldHandler {
    /**
     * The single list passed to every calc thread and shown in the popup; its model size gates
     * both key navigation and the popup.
     */
    private final JBList list = new JBList();
    private RoundSearchTextField searchField;
    /**
     * The typeahead computation for the latest text; it is replaced on each edit.
     */
    private ObrolinCalcThread calcThread;
    /**
     * The last popup created; it is checked so that a visible popup is not opened twice.
     */
    private JBPopup popup;
    /**
     * Off while the view sets the text itself, so that text starts no typeahead.
     */
    private boolean actionsEnabled = true;

    public void setSearchField(@NotNull RoundSearchTextField field) {
        searchField = field;
    }

    public void initSearchField(@NotNull RoundSearchTextField field) {
        field.addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                if (actionsEnabled) {
                    startTypeahead(field.getText());
                }
            }
        });
    }

    public void initSearchFieldKeyListener(@NotNull RoundSearchTextField field) {
        // No key handling is installed when the field's inner text editor cannot be obtained.
        JTextField editor = Compatibility.getTextEditorWithReflection(field);
        if (editor == null) {
            return;
        }
        editor.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(@NotNull KeyEvent e) {
                int size = list.getModel().getSize();
                if (e.getKeyCode() == KeyEvent.VK_DOWN && size > 0) {
                    // Down stops at the last index; with no selection (-1) it goes to 0.
                    list.setSelectedIndex(Math.min(list.getSelectedIndex() + 1, size - 1));
                } else if (e.getKeyCode() == KeyEvent.VK_UP && size > 0) {
                    // Up stops at 0, so -1 also gives max(-2, 0) = 0.
                    list.setSelectedIndex(Math.max(list.getSelectedIndex() - 1, 0));
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // The selected value may be null, in which case the search uses the typed
                    // text.
                    search(field.getText(), (TypeaheadElement) list.getSelectedValue());
                }
            }
        });
    }

    /**
     * Sets up the dropdown list's rendering.
     */
    public void updateListComponent() {
        list.setCellRenderer(new ObrolinListRenderer() {
            @Override
            protected void customizeCellRenderer(@NotNull JList l, Object value, int index, boolean selected, boolean hasFocus) {
                // Items with a key are drawn bold and items without one in regular style.
                append(((TypeaheadElement) value).originalText, ((TypeaheadElement) value).key == null
                        ? SimpleTextAttributes.REGULAR_ATTRIBUTES : SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
            }

            @Override
            public void recalculateWidth() {
                // Cells are kept as wide as the search field.
                list.setFixedCellWidth(searchField.getWidth());
            }
        });
    }

    public void disableActions() {
        actionsEnabled = false;
    }

    public void enableActions() {
        actionsEnabled = true;
    }

    private Project getProject() {
        DataContext context = DataManager.getInstance().getDataContext(searchField);
        // Yields null when the field has no data context or no project, which makes typeahead and
        // search do nothing.
        return context == null ? null : CommonDataKeys.PROJECT.getData(context);
    }

    private void startTypeahead(String pattern) {
        Project project = getProject();
        if (project == null) {
            return;
        }
        if (calcThread != null) {
            // Cancels the previous run before a new one starts, so only the newest pattern's
            // computation proceeds.
            calcThread.cancel();
        }
        calcThread = new ObrolinCalcThread(project, pattern, list) {
            @Override
            protected void check() {
                // Throws once the run is cancelled, which ends an outdated computation.
                myProgressIndicator.checkCanceled();
            }

            @Override
            protected void updatePopup() {
                // The popup is shown via invokeLater because Swing components must be created on
                // the UI thread, not on the calc thread.
                ApplicationManager.getApplication().invokeLater(ObrolinSearchFieldHandler.this::showPopup);
            }
        };
        calcThread.start();
    }

    private void showPopup() {
        // Because && binds tighter than ||, this returns when a popup is already visible or when
        // the list is empty.
        if (popup != null && popup.isVisible() || list.getModel().getSize() == 0) {
            return;
        }
        popup = JBPopupFactory.getInstance().createComponentPopupBuilder(new JBScrollPane(list), null)
                .setRequestFocus(false).createPopup();
        popup.showUnderneathOf(searchField);
    }

    private void search(String text, TypeaheadElement picked) {
        Project project = getProject();
        // Returns when there is no project, or when the text is blank and nothing is picked.
        if (project == null || text.trim().isEmpty() && picked == null) {
            return;
        }
        if (popup != null) {
            popup.cancel();
        }
        // A pick with a key searches by that key; a pick without one, or no pick, searches the
        // typed text.
        Runnable task = picked != null && picked.key != null ? new SearchByIdTask(project, picked.key, picked.originalText) : new SearchTask(project, text);
        // The search runs on a pooled thread, keeping the UI thread free.
        ApplicationManager.getApplication().executeOnPooledThread(task);
    }
}
