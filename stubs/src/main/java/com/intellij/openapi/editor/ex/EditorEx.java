// Stand-in for IntelliJ IDEA: the editor's extended interface.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

public interface EditorEx extends Editor {

    default void setCaretVisible(boolean visible) {
    }

    default void setContextMenuGroupId(String groupId) {
    }

    default void setHorizontalScrollbarVisible(boolean visible) {
    }

    default void setVerticalScrollbarVisible(boolean visible) {
    }

    /**
     * Null here, while IntelliJ editors return their gutter component.
     */
    default EditorGutterComponentEx getGutterComponentEx() {
        return null;
    }

}
