// Stand-in for IntelliJ IDEA: a listener to mouse events in an editor.
package com.intellij.openapi.editor.event;

public interface EditorMouseListener {
    void mousePressed(EditorMouseEvent event);
}
