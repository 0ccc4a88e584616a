// Stand-in for IntelliJ IDEA: shows an editor's popup menu on a mouse press.
package com.intellij.util;

import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseListener;

public abstract class EditorPopupHandler implements EditorMouseListener {
    public abstract void invokePopup(EditorMouseEvent event);

    @Override
    public void mousePressed(EditorMouseEvent event) {
        if (event.getMouseEvent().isPopupTrigger()) invokePopup(event);
    }
}
