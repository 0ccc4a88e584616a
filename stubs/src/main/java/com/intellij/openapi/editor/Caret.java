// Stand-in for IntelliJ IDEA: a caret of an editor.
package com.intellij.openapi.editor;

public interface Caret {
    int getOffset();

    default int getSelectionStart() {
        return getOffset();
    }

    default int getSelectionEnd() {
        return getOffset();
    }
}
