// Stand-in for IntelliJ IDEA: the editor.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.ex.EditorEx;

public abstract class EditorImpl implements EditorEx {

    public int getAscent() {
        return 0;
    }
}
