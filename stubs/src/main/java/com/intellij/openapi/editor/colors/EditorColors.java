// Stand-in for IntelliJ IDEA: the editor's color keys.
package com.intellij.openapi.editor.colors;

public interface EditorColors {
    TextAttributesKey SEARCH_RESULT_ATTRIBUTES = TextAttributesKey.createTextAttributesKey("SEARCH_RESULT_ATTRIBUTES");
}
