// Stand-in for IntelliJ IDEA: editor helpers.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;

public class EditorUtil {
    public static void disposeWithEditor(Editor editor, Disposable disposable) {
    }
}
