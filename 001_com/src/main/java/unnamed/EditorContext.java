package unnamed;

import com.obrolin.intellij.common.configuration.FeatureFlag;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pair;

import java.util.Optional;

/**
 * Editor access for completion: text around the caret, the file path, feature flags and edits at
 * the caret. Type lookup is TypeEvaluator's.
 */
public interface EditorContext {
    int caretOffset();

    String getCurrentLineToCaret();

    String getCurrentLineFromCaret();

    String getCharsToCaret(int length);

    String getCurrentTokenToCaret();

    Optional<String> getPath();

    boolean testFeatureIsOn(FeatureFlag featureName);

    void deleteCharsFromCaret(int amount);

    void writeAfterCursor(String text);

    boolean isAutoPopup();

    Editor getEditor();

    /**
     * The document's char sequence length and text length, for diagnostics.
     */
    Pair<Integer, Integer> getCharSequenceVsTextLength();
}
