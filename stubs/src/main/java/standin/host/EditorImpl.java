// Stand-in for IntelliJ IDEA: an editor over a file's text, its document and caret, and the project's editor manager.
package standin.host;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import java.util.ArrayList;
import java.util.List;

/**
 * One object serves as editor, document and caret over a JTextArea holding the file's text. Edits
 * change that text directly, with no write action and no document events, unlike the IDE, which
 * requires the one and fires the other. The editor never reports itself disposed, and the
 * manager's open and selected editors are fields Launcher fills.
 */
class EditorImpl implements Editor, Document, CaretModel {
    private final Project project;
    final VirtualFile file;
    private final JTextArea component;
    private int offset;

    EditorImpl(Project project, VirtualFile file, String text, int offset) {
        this.project = project;
        this.file = file;
        this.component = new JTextArea(text);
        this.offset = offset;
    }

    @Override
    public Document getDocument() {
        return this;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public CaretModel getCaretModel() {
        return this;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public boolean isDisposed() {
        return false;
    }

    @Override
    public String getText() {
        return component.getText();
    }

    @Override
    public CharSequence getCharsSequence() {
        return getText();
    }

    @Override
    public int getTextLength() {
        return getText().length();
    }

    @Override
    public int getLineNumber(int offset) {
        String text = getText();
        int line = 0;
        for (int i = 0; i < offset && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    @Override
    public int getLineStartOffset(int line) {
        String text = getText();
        int start = 0;
        for (int i = 0; i < line; i++) {
            start = text.indexOf('\n', start) + 1;
        }
        return start;
    }

    @Override
    public int getLineEndOffset(int line) {
        int end = getText().indexOf('\n', getLineStartOffset(line));
        return end < 0 ? getTextLength() : end;
    }

    @Override
    public int getLineCount() {
        return getLineNumber(getTextLength()) + 1;
    }

    @Override
    public void insertString(int offset, CharSequence s) {
        component.insert(s.toString(), offset);
    }

    @Override
    public void deleteString(int startOffset, int endOffset) {
        component.replaceRange("", startOffset, endOffset);
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public void moveToOffset(int offset) {
        this.offset = offset;
    }

    static class Manager extends FileEditorManager {
        private final Project project;
        final List<EditorImpl> editors = new ArrayList<>();
        EditorImpl selected;

        Manager(Project project) {
            this.project = project;
        }

        @Override
        public Project getProject() {
            return project;
        }

        @Override
        public Editor getSelectedTextEditor() {
            return selected;
        }

        @Override
        public VirtualFile[] getSelectedFiles() {
            return selected == null ? new VirtualFile[0] : new VirtualFile[]{selected.file};
        }

        @Override
        public VirtualFile[] getOpenFiles() {
            return editors.stream().map(e -> e.file).toArray(VirtualFile[]::new);
        }
    }
}
