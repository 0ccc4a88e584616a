/*
 * Loads a code fragment from the search service into an IDE editor and marks its annotated lines.
 * run replaces the document text with the fragment's code, sets the title label and shows the
 * title button. It then clears markers left by the previous fragment, adds a gutter icon for each
 * distinct annotated line and scrolls the caret to the first such line. Markers are recognised by
 * their ObrolinGutterIconRenderer, which is how clearing finds its own highlighters and leaves
 * everyone else's.
 */
package com.obrolin.intellij.tasks;

import com.obrolin.intellij.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.view.ObrolinIcons;
import com.obrolin.service.model.Annotation;
import com.obrolin.service.model.CodeFragment;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.AnActionButton;

import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditorUpdaterTask implements Runnable {

    private static final boolean HIGHLIGHT_EVENTS = false;
    private final Editor editor;
    private final CodeFragment frag;
    private final Document document;
    private final JLabel editorTitle;
    private final AnActionButton titleButton;

    public EditorUpdaterTask(JLabel et, AnActionButton b, Editor e, Document d, CodeFragment f) {
        editorTitle = et;
        titleButton = b;
        editor = e;
        document = d;
        frag = f;
    }

    @Override
    public void run() {

        String url = frag.urlTitle();
        String source = frag.code();
        // IntelliJ documents accept only "\n" line breaks, so CRLF or CR text from the service is
        // converted before setText.
        String normalized = StringUtil.convertLineSeparators(source, "\n");

        // Replaces the whole document. On an IntelliJ Document this needs write access, so the
        // caller must run this task inside a write action.
        document.setText(normalized);
        editorTitle.setText(url);
        titleButton.setVisible(true);

        //update code fragment view with the gutter highlighting for marking event lines...
        clearGutterMarkers();
        // Clearing first means only this fragment's annotated lines keep a marker.
        addGutterMarkers();


        ObrolinAnonymousStats.searchDetails();

    }

    private void addGutterMarkers() {
        //use default attributes..
        TextAttributes attrib = null;

        // The sentinel means no annotated line has been seen, and is checked once the loop ends.
        int firstLine = Integer.MAX_VALUE;

        final int totalLineCount = editor.getDocument().getLineCount();


        //dedup lines so each line gets a single gutter icon
        Set<Integer> lines = new HashSet<>();
        // A set collapses repeated line numbers across all annotations. For example, {12, 5, 12}
        // yields two markers, not three.
        for (Annotation annot : frag.annotations()) {
            for (Integer i : annot.lines) {
                lines.add(i);
            }
        }
        for (Integer i : lines) {

            int lnum = i - 1;
            if (lnum < firstLine) {
                firstLine = lnum;
            }

            // ensure within bounds
            if (lnum >= 0 && lnum < totalLineCount) {
                editor.getMarkupModel().addLineHighlighter(lnum, 1, attrib)
                        .setGutterIconRenderer(new ObrolinGutterIconRenderer(lnum));
            }
        }

        if (firstLine != Integer.MAX_VALUE) {
            gotoLine(firstLine);
        } else {
            gotoLine(0);
        }
    }

    private void gotoLine(final int lineNumber) {

        CaretModel caretModel = editor.getCaretModel();
        int totalLineCount = editor.getDocument().getLineCount();

        // ensure within bounds
        if (lineNumber > totalLineCount || lineNumber < 0) {
            return;
        }

        //Instead of getting our "event" elements as the center of vision, trying to get the caret centered..
        LogicalPosition position = new LogicalPosition(lineNumber, 0);
        caretModel.moveToLogicalPosition(position);
        ScrollingModel scrollingModel = editor.getScrollingModel();
        // Centring on the caret puts the first annotated line in the middle of the view.
        scrollingModel.scrollToCaret(ScrollType.CENTER);

    }

    private void clearGutterMarkers() {
        MarkupModel m = editor.getMarkupModel();
        RangeHighlighter[] allHighlighters = m.getAllHighlighters();
        // getAllHighlighters returns an array, so removing entries while looping over it does not
        // disturb the loop.
        for (RangeHighlighter h : allHighlighters) {
            GutterIconRenderer gutterIconRenderer = h.getGutterIconRenderer();
            if (gutterIconRenderer instanceof ObrolinGutterIconRenderer) {
                m.removeHighlighter(h);
            }
        }

    }

    /**
     * Marks one line with the gutter icon. Its type is what clearGutterMarkers checks for, and its
     * identity is the line alone.
     */
    public class ObrolinGutterIconRenderer extends GutterIconRenderer {
        @Nullable
        private String tooltip;
        private final int line;


        ObrolinGutterIconRenderer(@Nullable String tooltip, int line) {
            this.tooltip = tooltip;
            this.line = line;
        }

        public ObrolinGutterIconRenderer(int line) {
            this.line = line;
        }

        @Nullable
        @Override
        public String getTooltipText() {
            // Falls back to the base class tooltip when no tooltip was given, which is the case
            // for the line-only constructor.
            return tooltip != null ? tooltip : super.getTooltipText();
        }

        @NotNull
        public Icon getIcon() {
            Icon icon = ObrolinIcons.GUTTER_MARKER;
            // Throws when the icon is missing, so the @NotNull promise is kept instead of passing
            // null to the editor.
            if (icon == null)
                throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/obrolin/intellij/tasks/EditorUpdaterTask$ObrolinGutterIconRenderer", "getIcon"));
            return icon;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            final ObrolinGutterIconRenderer ir = (ObrolinGutterIconRenderer) obj;

            // Equality compares only the line, ignoring the tooltip. hashCode below uses the line
            // too, so equal renderers hash alike.
            return ir.line == line;
        }

        @Override
        public int hashCode() {
            return 31 * line;
        }
    }
}
