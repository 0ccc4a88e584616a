// Stand-in for IntelliJ IDEA: the editor font styles.
package com.intellij.openapi.editor.colors;

public enum EditorFontType {
    PLAIN, BOLD, ITALIC, BOLD_ITALIC
}
