// Stand-in for IntelliJ IDEA: the areas of an editor.
package com.intellij.openapi.editor.event;

public enum EditorMouseEventArea {
    EDITING_AREA, LINE_NUMBERS_AREA, ANNOTATIONS_AREA, FOLDING_OUTLINE_AREA
}
