// Stand-in for IntelliJ IDEA: a mouse event in an editor.
package com.intellij.openapi.editor.event;

import java.awt.event.MouseEvent;

public class EditorMouseEvent {
    private final MouseEvent mouseEvent;
    private final EditorMouseEventArea area;

    public EditorMouseEvent(MouseEvent mouseEvent, EditorMouseEventArea area) {
        this.mouseEvent = mouseEvent;
        this.area = area;
    }

    public MouseEvent getMouseEvent() {
        return mouseEvent;
    }

    public EditorMouseEventArea getArea() {
        return area;
    }

    public boolean isConsumed() {
        return mouseEvent.isConsumed();
    }
}
