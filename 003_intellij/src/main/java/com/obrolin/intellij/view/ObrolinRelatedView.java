/*
 * Shows a list of related references, each rendered as its name and URL. A double click on a row
 * opens that reference's URL in the browser. setRelatedContent replaces the whole list. The panel
 * is fetched per project from the service manager, and the tool window factory adds it as its
 * Related tab.
 */
package com.obrolin.intellij.view;

import com.obrolin.intellij.utils.BrowserUtils;
import com.obrolin.service.model.RelatedRef;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Lists the references related to the code last sent; a double click opens a reference's page.
 */
public class ObrolinRelatedView extends JPanel {
    /**
     * The only store of references; the renderer and the click handler both read from it by row
     * index.
     */
    private final DefaultListModel<RelatedRef> model = new DefaultListModel<>();

    public ObrolinRelatedView() {
        super(new BorderLayout());
        final JBList list = new JBList(model);
        list.setEmptyText("Nothing related yet");
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList l, Object value, int index, boolean selected, boolean focus) {
                // The cast holds because only setRelatedContent adds rows, and it adds RelatedRef
                // values only.
                RelatedRef ref = (RelatedRef) value;
                return super.getListCellRendererComponent(l, ref.name + "  " + ref.url, index, selected, focus);
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(@NotNull MouseEvent e) {
                // locationToIndex gives -1 only for an empty list and otherwise returns the
                // nearest row. So a double click below the last row opens the last reference.
                int index = list.locationToIndex(e.getPoint());
                if (e.getClickCount() == 2 && index >= 0) {
                    BrowserUtils.openBrowserAtURL(model.get(index).url);
                }
            }
        });
        add(new JBScrollPane(list), BorderLayout.CENTER);
    }

    public static ObrolinRelatedView getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, ObrolinRelatedView.class);
    }

    public void setRelatedContent(@NotNull List<RelatedRef> related) {
        // Clearing first means an empty argument empties the view, which then shows its empty
        // text.
        model.clear();
        for (RelatedRef ref : related) {
            model.addElement(ref);
        }
    }
}
