// Stand-in for IntelliJ IDEA: a custom element shown inside the editor's text.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;

public interface Inlay<T extends EditorCustomElementRenderer> extends Disposable {
    T getRenderer();

    int getOffset();

    Editor getEditor();
}
