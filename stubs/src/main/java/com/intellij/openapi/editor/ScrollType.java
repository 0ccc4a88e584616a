// Stand-in for IntelliJ IDEA: how an editor scrolls to the caret.
package com.intellij.openapi.editor;

public enum ScrollType {
    RELATIVE, CENTER, MAKE_VISIBLE
}
