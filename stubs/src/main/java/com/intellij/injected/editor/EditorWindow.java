// Stand-in for IntelliJ IDEA: an editor over injected-language text.
package com.intellij.injected.editor;

import com.intellij.openapi.editor.Editor;

public interface EditorWindow extends Editor {
}
