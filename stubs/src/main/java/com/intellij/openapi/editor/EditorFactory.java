// Stand-in for IntelliJ IDEA: creates editors and documents (documents only in memory; editors are not drawn).
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

public abstract class EditorFactory {
    private static final EditorFactory INSTANCE = new EditorFactory() {
    };
    private final EditorEventMulticaster multicaster = new Multicaster();

    /** Passes the caret moves an editor reports to it on to every listener added. */
    private static final class Multicaster implements EditorEventMulticaster, CaretListener {
        private final java.util.List<CaretListener> caretListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override
        public void addCaretListener(CaretListener listener) {
            caretListeners.add(listener);
        }

        @Override
        public void removeCaretListener(CaretListener listener) {
            caretListeners.remove(listener);
        }

        @Override
        public void caretPositionChanged(com.intellij.openapi.editor.event.CaretEvent event) {
            caretListeners.forEach(l -> l.caretPositionChanged(event));
        }
    }

    public static EditorFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null here, while IntelliJ creates a new in-memory document.
     */
    public Document createDocument(CharSequence text) {
        return null;
    }

    /**
     * Returns null here, while IntelliJ creates a new editor, and releaseEditor likewise does
     * nothing.
     */
    public Editor createEditor(Document document, Project project, FileType fileType, boolean isViewer) {
        return null;
    }

    public void releaseEditor(Editor editor) {
    }

    public EditorEventMulticaster getEventMulticaster() {
        return multicaster;
    }
}
