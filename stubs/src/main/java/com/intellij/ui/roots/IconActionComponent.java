// Stand-in for IntelliJ IDEA: a clickable icon.
package com.intellij.ui.roots;

import javax.swing.JComponent;

public class IconActionComponent extends JComponent {
}
