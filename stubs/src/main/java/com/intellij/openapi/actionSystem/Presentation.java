// Stand-in for IntelliJ IDEA: how an action shows.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public class Presentation {
    private String text;
    private boolean enabled = true;
    private boolean visible = true;
    private Icon icon;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The flag is ignored and mnemonic marks stay in the text, unlike IntelliJ.
     */
    public void setText(String text, boolean mayContainMnemonic) {
        this.text = text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabledAndVisible(boolean enabled) {
        this.enabled = enabled;
        this.visible = enabled;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    /**
     * The description is dropped.
     */
    public void setDescription(String description) {
    }
}
