/*
 * Implements the caret editor for one editor at an offset fixed at construction. Slices of lines
 * and characters around the offset are cut from the full document text, and edits insert or delete
 * at that offset. The file path comes from the document and feature flags from the editor's
 * project. The offset is not tracked, so after edits before it, it may point at different text.
 */
package unnamed;

import com.obrolin.intellij.common.configuration.FeatureFlag;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and edits the editor's document around a fixed offset. The current token is the run of
 * identifier characters before the offset, or else the run of other non-blank characters, e.g. ","
 * or "->".
 */
public class DefaultEditorContext implements CaretEditor {
    /**
     * Anchored at the end, it matches either a run of word characters and $, or a run of
     * characters that are neither those nor whitespace. For "foo(a, bar" it gives "bar", for "x
     * ->" it gives "->", and after a trailing space it finds nothing.
     */
    private static final Pattern TOKEN = Pattern.compile("(?:[\\w$]+|[^\\w$\\s]+)$");

    private final int offset;
    private final Editor editor;
    private final boolean autoPopup;

    public DefaultEditorContext(int offset, Editor editor, boolean autoPopup) {
        this.offset = offset;
        this.editor = editor;
        this.autoPopup = autoPopup;
    }

    private Document document() {
        return editor.getDocument();
    }

    @Override
    public int caretOffset() {
        return offset;
    }

    @Override
    public String getCurrentLineToCaret() {
        return document().getText().substring(document().getLineStartOffset(document().getLineNumber(offset)), offset);
    }

    @Override
    public String getCurrentLineFromCaret() {
        return document().getText().substring(offset, document().getLineEndOffset(document().getLineNumber(offset)));
    }

    @Override
    public String getCharsToCaret(int length) {
        // Clamped at the document start, so with offset 3 and length 10 it returns the first 3
        // characters.
        return document().getText().substring(Math.max(0, offset - length), offset);
    }

    @Override
    public String getCurrentTokenToCaret() {
        Matcher matcher = TOKEN.matcher(getCurrentLineToCaret());
        // Returns an empty string when the line before the caret is empty or ends in whitespace.
        return matcher.find() ? matcher.group() : "";
    }

    @Override
    public Optional<String> getPath() {
        VirtualFile file = FileDocumentManager.getInstance().getFile(document());
        return file == null ? Optional.empty() : Optional.of(file.getPath());
    }

    @Override
    public boolean testFeatureIsOn(FeatureFlag featureFlag) {
        return featureFlag.isOnFor(editor.getProject());
    }

    @Override
    public void deleteCharsFromCaret(int amount) {
        // Removes amount characters just after the offset, so offset plus amount must not pass the
        // document end. Like writeAfterCursor, this must run inside a write action.
        document().deleteString(offset, offset + amount);
    }

    @Override
    public void writeAfterCursor(String text) {
        document().insertString(offset, text);
    }

    @Override
    public boolean isAutoPopup() {
        return autoPopup;
    }

    @Override
    public Editor getEditor() {
        return editor;
    }

    @Override
    public Pair<Integer, Integer> getCharSequenceVsTextLength() {
        return Pair.create(document().getCharsSequence().length(), document().getText().length());
    }
}
