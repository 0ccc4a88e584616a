// Stand-in for IntelliJ IDEA: the listeners to every editor.
package com.intellij.openapi.editor.event;

public interface EditorEventMulticaster {
    void addCaretListener(CaretListener listener);

    default void addCaretListener(CaretListener listener, com.intellij.openapi.Disposable parentDisposable) {
        addCaretListener(listener);
    }

    default void removeCaretListener(CaretListener listener) {
    }
}
