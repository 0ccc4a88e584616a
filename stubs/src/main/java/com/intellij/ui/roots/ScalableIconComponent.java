// Stand-in for IntelliJ IDEA: a component showing an icon.
package com.intellij.ui.roots;

import javax.swing.Icon;
import javax.swing.JComponent;

public class ScalableIconComponent extends JComponent {
    public ScalableIconComponent(Icon icon) {
    }
}
