// Stand-in for IntelliJ IDEA: an editor's settings.
package com.intellij.openapi.editor;

/**
 * Each setter is ignored here, while IntelliJ's settings apply them.
 */
public interface EditorSettings {

    default void setFoldingOutlineShown(boolean val) {
    }

    default void setIndentGuidesShown(boolean val) {
    }

    default void setLineMarkerAreaShown(boolean val) {
    }

    default void setLineNumbersShown(boolean val) {
    }

    default void setRightMarginShown(boolean val) {
    }

    default void setTrailingWhitespaceShown(boolean val) {
    }
}
