/*
 * Renders a list cell as one panel: a header row with the fragment's title on the left and an
 * origin icon on the right, a read-only Java editor showing the fragment's code summary, and a
 * separator below. The panel, editor and document are built once per renderer and reused for every
 * row, so each call overwrites the shared document and labels before returning the same panel. The
 * editor lives until releaseEditor is called.
 */
package com.obrolin.intellij.view;

import com.obrolin.service.model.CodeFragment;
import com.obrolin.service.model.Snippet;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

class FancyCodeFragmentCellRenderer extends JLabel implements ListCellRenderer
{

    private static Font cellFont;
    private static Color cellBackground;
    private static Color cellForeground;
    @NotNull
    private final JPanel p = new JPanel();
    private final Editor editor;
    private final Document document;
    @NotNull
    private final JPanel originPanel;
    @NotNull
    private final JLabel origin;
    @NotNull
    private final JLabel originName;

    public FancyCodeFragmentCellRenderer(Project project)
    {
        p.setLayout(new BorderLayout(0, 1));
        origin = new JLabel("");
        originName = new JLabel("");
        originPanel = new JPanel(new BorderLayout(0, 1));
        originPanel.add(origin, BorderLayout.EAST);
        originPanel.add(originName, BorderLayout.WEST);
        // The 12-pixel right inset keeps the origin icon away from the cell's right edge.
        originPanel.setBorder(new EmptyBorder(0, 0, 0, 12));

        final JSeparator separator = new JSeparator();
        separator.setBackground(UIUtil.getSeparatorBackground());
        final EditorFactory editorFactory = EditorFactory.getInstance();
        // The document starts empty, and each render replaces its whole text.
        document = editorFactory.createDocument("");

        // The final true makes the editor a viewer, so list cells cannot be edited, and the "java"
        // file type gives it Java highlighting.
        editor = editorFactory.createEditor(document, project, FileTypeManager.getInstance().getFileTypeByExtension("java"), true);
        p.add(editor.getComponent(), BorderLayout.CENTER);
        p.add(separator, BorderLayout.SOUTH);
        p.add(originPanel, BorderLayout.NORTH);
    }

    public static void setCellForeground(Color cellForeground)
    {
        FancyCodeFragmentCellRenderer.cellForeground = cellForeground;
    }

    public static void setCellBackground(Color cellBackground)
    {
        FancyCodeFragmentCellRenderer.cellBackground = cellBackground;
    }

    public static void setCellFont(Font f)
    {
        cellFont = f;
    }

    @Override
    @NotNull
    public Component getListCellRendererComponent(final JList list, Object valueObj, int index, boolean isSelected,
                                                  boolean hasFocus)
    {
        // Values that are not CodeFragments get the panel unchanged, still showing whatever the
        // previous row set.
        if (!(valueObj instanceof CodeFragment))
        {
            return p;
        }
        final CodeFragment value = (CodeFragment) valueObj;


        // Document text may only change inside a write action on the event-dispatch thread.
        // invokeAndWaitIfNeeded runs the action directly if already on that thread, and otherwise
        // blocks, so the text is in place before the panel is painted.
        UIUtil.invokeAndWaitIfNeeded(new Runnable()
        {
            public void run()
            {
                ApplicationManager.getApplication().runWriteAction(new Runnable()
                {
                    public void run()
                    {
                        document.setText(value.codeSummary());
                    }
                });
            }
        });

        originName.setText(value.urlTitle());
        originPanel.setVisible(true);
        // Snippet fragments get the box icon, and every other CodeFragment gets the GitHub icon.
        if (value instanceof Snippet)
        {
            origin.setIcon(ObrolinIcons.BOX);
        }
        else
        {
            origin.setIcon(ObrolinIcons.GITHUB_WHITE);
        }

        // A selected row is marked only by a "*****" prefix on the title.
        if (isSelected)
        {
            originName.setText("*****" + value.urlTitle());
        }
        else
        {
            originName.setText(value.urlTitle());
        }
        return p;
    }

    /**
     * Call this when the renderer is discarded, because editors from EditorFactory stay allocated
     * until they are released.
     */
    public void releaseEditor()
    {
        final EditorFactory editorFactory = EditorFactory.getInstance();
        editorFactory.releaseEditor(editor);
    }

}
