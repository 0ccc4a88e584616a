// Stand-in for IntelliJ IDEA: the editor's text component.
package com.intellij.openapi.editor.impl;

import javax.swing.JTextArea;

public class EditorComponentImpl extends JTextArea {
}
