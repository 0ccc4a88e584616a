package com.obrolin.intellij.javascript.completion;

import com.obrolin.intellij.common.configuration.FeatureFlag;

import java.util.Optional;

/**
 * Editor access for completion: text around the caret, the file path, feature flags, type lookup
 * and edits at the caret.
 */
public interface EditorContext {
    int caretOffset();

    String getCurrentLineToCaret();

    String getCurrentLineFromCaret();

    String getCharsToCaret(int length);

    String getCurrentTokenToCaret();

    Optional<String> getPath();

    boolean testFeatureIsOn(FeatureFlag featureName);

    Optional<Type> evaluateType(String type);

    void deleteCharsFromCaret(int amount);

    void writeAfterCursor(String text);
}
