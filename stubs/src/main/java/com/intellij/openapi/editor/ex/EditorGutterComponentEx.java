// Stand-in for IntelliJ IDEA: the editor's gutter component.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.markup.GutterIconRenderer;

import java.awt.Point;

import javax.swing.JComponent;

public abstract class EditorGutterComponentEx extends JComponent {
    public abstract Point getCenterPoint(GutterIconRenderer renderer);
}
