// Stand-in for IntelliJ IDEA: a two-part splitter panel.
package com.intellij.ui;

import java.awt.GridLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class JBSplitter extends JPanel {
    /**
     * Unused for layout here, unlike IntelliJ, which sizes both parts by it.
     */
    private float proportion;

    public JBSplitter(boolean vertical, float proportion) {
        super(new GridLayout(vertical ? 2 : 1, vertical ? 1 : 2));
        this.proportion = proportion;
    }

    public float getProportion() {
        return proportion;
    }

    public void setProportion(float proportion) {
        this.proportion = proportion;
    }

    public void setFirstComponent(JComponent component) {
        add(component, 0);
    }

    public void setSecondComponent(JComponent component) {
        add(component);
    }
}
